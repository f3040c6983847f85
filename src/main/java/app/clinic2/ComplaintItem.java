package app.clinic2;

/** One complaint of a visit: its text and how long it has lasted (duration and unit). */
public class ComplaintItem extends ListItem {
    public double duration;
    public ReminderTemplates.DurationUnit durationUnit;

    public ComplaintItem(String name, double duration, ReminderTemplates.DurationUnit durationUnit) {
        this.name = name;
        this.duration = duration;
        this.durationUnit = durationUnit;
    }

    public double getDuration() {
        return duration;
    }

    public ReminderTemplates.DurationUnit getDurationUnit() {
        return durationUnit;
    }
}
