package app.clinic2;

/** One advice line of an advice template; its text is the row's name. */
public class CustomTemplateItem extends ListItem {

    public String getText() {
        return name;
    }
}
