package app.clinic2;

/** One investigation of an investigation template, by name. */
public class TemplateInvestigation extends ListItem {
}
