package app.clinic2;

/** One allergy of a patient, by name. */
public class Allergy extends ListItem {
}
