/*
 * Holds the answers of a health fitness certificate form, serialized with Gson under the key given
 * in each annotation. Unlike CertificateData, every choice here is a plain String that the setters
 * store and the getters return unchanged, with no enum conversion or check. The nested enums
 * supply option lists: each names() returns strings in declaration order, mostly display phrases.
 * Boolean include flags all start false, and the string answers all start empty except the
 * salutation, which starts as "Mr.".
 */
package app.patient;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FitnessCertificate
{
  /**
   * Same constants and printed forms as CertificateData.ChildTitle, but this class stores the
   * printed form itself, so salutation holds "Mr." rather than "Mr".
   */
  public enum Salutation
  {
    Mr("Mr."), Miss("Miss."), Mrs("Mrs."), Master("Master"), Smt("Smt.");

    private final String salutation;

    Salutation(String salutation)
    {
      this.salutation = salutation;
    }

    /**
     * Returns printed forms such as "Mr." and "Master"; because salutation already keeps that
     * form, a selected entry can go straight to setPatientSalutation without mapping back to a
     * constant.
     */
    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      Salutation[] values = values();
      for (Salutation value : values) {
        namesList.add(value.getSalutationString());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getSalutationString()
    {
      return salutation;
    }
  }

  /**
   * Each constant carries the phrase for its choice, "is not having" or "has"; names() returns the
   * phrases, IsNotHaving first, so index 0 is the negative case.
   */
  public enum SufferingCondition
  {
    IsNotHaving("is not having"), Has("has");

    private final String condition;

    SufferingCondition(String condition)
    {
      this.condition = condition;
    }

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      SufferingCondition[] values = values();
      for (SufferingCondition value : values) {
        namesList.add(value.getSufferingCondition());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getSufferingCondition()
    {
      return condition;
    }
  }

  /**
   * Display strings equal the constant names, so names() gives {"With", "Without"} and either
   * entry also works with valueOf.
   */
  public enum WithOption
  {
    With("With"), Without("Without");
    private final String selection;

    WithOption(String select)
    {
      selection = select;
    }

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      WithOption[] values = values();
      for (WithOption value : values) {
        namesList.add(value.getWithOrWithoutSelection());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getWithOrWithoutSelection()
    {
      return selection;
    }
  }

  /**
   * Display strings equal the names; Free is index 0 and Suffering index 1 in names().
   */
  public enum SufferingOption
  {
    Free("Free"), Suffering("Suffering");
    private final String selection;

    SufferingOption(String select)
    {
      selection = select;
    }

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      SufferingOption[] values = values();
      for (SufferingOption value : values) {
        namesList.add(value.getFreeOrSufferingSelection());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getFreeOrSufferingSelection()
    {
      return selection;
    }
  }

  /**
   * Display strings equal the names, so names() gives {"Able", "Unable"}.
   */
  public enum AbleOption
  {
    Able("Able"), Unable("Unable");
    private final String selection;

    AbleOption(String select)
    {
      selection = select;
    }

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      AbleOption[] values = values();
      for (AbleOption value : values) {
        namesList.add(value.getAbleOrUnableSelection());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getAbleOrUnableSelection()
    {
      return selection;
    }
  }

  /**
   * Cant is the one constant among these two-way options whose display string, "Can't", differs
   * from its name, so a stored "Can't" cannot be turned back with valueOf; the matching index in
   * values() can.
   */
  public enum CanOption
  {
    Can("Can"), Cant("Can't");
    private final String selection;

    CanOption(String select)
    {
      selection = select;
    }

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      CanOption[] values = values();
      for (CanOption value : values) {
        namesList.add(value.getCanOrCantSelection());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getCanOrCantSelection()
    {
      return selection;
    }
  }

  /**
   * Three levels whose display strings are full phrases, for example "Physically and Mentally" for
   * PhysicallyMentally; names() returns the phrases, not the constant names.
   */
  public enum FitnessParam
  {
    Physically("Physically"), PhysicallyMentally("Physically and Mentally"), PhysicallyMentallyPsychologically(
        "Physically, Mentally and Psychologically");
    private final String param;

    FitnessParam(String fitnessParam)
    {
      param = fitnessParam;
    }

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      FitnessParam[] values = values();
      for (FitnessParam value : values) {
        namesList.add(value.getHealthFitnessParamString());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getHealthFitnessParamString()
    {
      return param;
    }
  }

  /**
   * Display strings equal the names, giving {"Fit", "Unfit"}.
   */
  public enum FitnessOption
  {
    Fit("Fit"), Unfit("Unfit");
    private final String selection;

    FitnessOption(String select)
    {
      selection = select;
    }

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      FitnessOption[] values = values();
      for (FitnessOption value : values) {
        namesList.add(value.getFitOrUnfitSelection());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getFitOrUnfitSelection()
    {
      return selection;
    }
  }

  /**
   * The only enum here with no display string: names() returns constant names, seven entries from
   * Work through Other in declaration order.
   */
  public enum WorkDuty
  {
    Work, Duty, College, School, Surgery, Travel, Other;

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      WorkDuty[] values = values();
      for (WorkDuty value : values) {
        namesList.add(value.name());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }
  }

  /**
   * Both has the joint phrase "English and Devnagari" as its display string, so names() returns
   * three entries with that phrase last.
   */
  public enum LanguageOption
  {
    English("English"), Devnagari("Devnagari"), Both("English and Devnagari");
    private final String language;

    LanguageOption(String language)
    {
      this.language = language;
    }

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      LanguageOption[] values = values();
      for (LanguageOption value : values) {
        namesList.add(value.getLanguageString());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }

    public String getLanguageString()
    {
      return language;
    }
  }

  /**
   * Initialized from the printed form, so a fresh object already holds "Mr.". CertificateData uses
   * the same key "patientSalutation" for a constant name, so the two classes write different text
   * under one key.
   */
  @SerializedName("patientSalutation") public String salutation = Salutation.Mr.getSalutationString();
  @SerializedName("patientName") public String patientName = "";

  /**
   * Takes whatever text setSufferingCondition is given; nothing here limits it to
   * SufferingCondition phrases, and empty is the starting value.
   */
  @SerializedName("sufferingCondition") public String sufferingCondition = "";

  /**
   * A single String despite the List in its name; how several names are joined is up to the
   * caller.
   */
  @SerializedName("illnessNameList") public String illnessNameList = "";

  @SerializedName("otherIllness") public String otherIllness = "";

  /**
   * These three flags, like every boolean in this class, start false, so a new form includes none
   * of the optional sections they name.
   */
  @SerializedName("illnessUnderControl") public boolean illnessUnderControl = false;
  @SerializedName("necessaryVaccinationTaken") public boolean necessaryVaccinationTaken = false;
  @SerializedName("includeVisionAbility") public boolean includeVisionAbility = false;

  /**
   * Starts empty and accepts any String through its setter, with no check against WithOption.
   */
  @SerializedName("withVisionCorrection") public String withVisionCorrection = "";

  @SerializedName("includeColorBlindness") public boolean includeColorBlindness = false;

  @SerializedName("sufferingFromColorBlindness") public String sufferingFromColorBlindness = "";

  @SerializedName("ableToIdentifyColors") public String ableToIdentifyColors = "";

  @SerializedName("includeReadingAbility") public boolean includeReadingAbility = false;

  @SerializedName("canReadDisplay") public String canReadDisplay = "";

  /**
   * A plain String, so a stored LanguageOption display string such as "English and Devnagari"
   * stays as that phrase.
   */
  @SerializedName("readingLanguage") public String readingLanguage = "";
  @SerializedName("includeHearingAbility") public boolean includeHearingAbility = false;

  @SerializedName("sufferingFromHearingDefect") public String sufferingFromHearingDefect = "";

  @SerializedName("ableToHearVoice") public String ableToHearVoice = "";
  @SerializedName("otherMajorDiseases") public String otherMajorDiseases = "";
  /**
   * Holds one string for the fitness level; FitnessParam phrases are long, so this is text, not a
   * constant name.
   */
  @SerializedName("healthFitnessParams") public String healthFitnessParams = "";
  @SerializedName("fitForWork") public String fitForWork = "";
  /**
   * Kept as a String; WorkDuty names() returns constant names, so a stored list entry here would
   * also be a name such as "Travel".
   */
  @SerializedName("workDutyType") public String workDutyType = "";
  @SerializedName("workDutyTypeOther") public String workDutyTypeOther = "";
  @SerializedName("includeChiefComplaints") public boolean includeChiefComplaints = false;
  @SerializedName("includePatientHistory") public boolean includePatientHistory = false;
  @SerializedName("includePatientSignature") public boolean includePatientSignature = false;

  /**
   * Each setter assigns its argument unchanged, null included; Gson by default leaves null fields
   * out when writing JSON, so such a key would be missing from the output.
   */
  public void setAbleToHearVoice(String ableToHearVoice)
  {
    this.ableToHearVoice = ableToHearVoice;
  }

  public void setAbleToIdentifyColors(String ableToIdentifyColors)
  {
    this.ableToIdentifyColors = ableToIdentifyColors;
  }

  public void setCanReadDisplay(String canReadDisplay)
  {
    this.canReadDisplay = canReadDisplay;
  }

  public void setFitForWork(String fitForWork)
  {
    this.fitForWork = fitForWork;
  }

  public void setHealthFitnessParams(String healthFitnessParams)
  {
    this.healthFitnessParams = healthFitnessParams;
  }

  /**
   * The parameter name differs from the field, but the assignment is a plain copy like the other
   * setters.
   */
  public void setIllnessNameList(String illness)
  {
    this.illnessNameList = illness;
  }

  public void setIllnessUnderControl(boolean illnessUnderControl)
  {
    this.illnessUnderControl = illnessUnderControl;
  }

  public void setIncludeChiefComplaints(boolean includeChiefComplaints)
  {
    this.includeChiefComplaints = includeChiefComplaints;
  }

  public void setIncludeColorBlindness(boolean includeColorBlindness)
  {
    this.includeColorBlindness = includeColorBlindness;
  }

  public void setIncludeHearingAbility(boolean includeHearingAbility)
  {
    this.includeHearingAbility = includeHearingAbility;
  }

  public void setIncludePatientHistory(boolean includePatientHistory)
  {
    this.includePatientHistory = includePatientHistory;
  }

  public void setIncludePatientSignature(boolean includePatientSignature)
  {
    this.includePatientSignature = includePatientSignature;
  }

  public void setIncludeReadingAbility(boolean includeReadingAbility)
  {
    this.includeReadingAbility = includeReadingAbility;
  }

  public void setIncludeVisionAbility(boolean includeVisionAbility)
  {
    this.includeVisionAbility = includeVisionAbility;
  }

  public void setNecessaryVaccinationTaken(boolean necessaryVaccinationTaken)
  {
    this.necessaryVaccinationTaken = necessaryVaccinationTaken;
  }

  public void setOtherIllness(String otherIllness)
  {
    this.otherIllness = otherIllness;
  }

  public void setOtherMajorDiseases(String otherMajorDiseases)
  {
    this.otherMajorDiseases = otherMajorDiseases;
  }

  /**
   * Copies the name as given; no trimming or empty check is done.
   */
  public void setPatientName(String name)
  {
    this.patientName = name;
  }

  /**
   * Stores the string as passed, so a caller keeps the starting format only by passing a printed
   * form such as "Mr.".
   */
  public void setPatientSalutation(String salutation)
  {
    this.salutation = salutation;
  }

  public void setReadingLanguage(String readingLanguage)
  {
    this.readingLanguage = readingLanguage;
  }

  public void setSufferingCondition(String sufferingCondition)
  {
    this.sufferingCondition = sufferingCondition;
  }

  public void setSufferingFromColorBlindness(String sufferingFromColorBlindness)
  {
    this.sufferingFromColorBlindness = sufferingFromColorBlindness;
  }

  public void setSufferingFromHearingDefect(String sufferingFromHearingDefect)
  {
    this.sufferingFromHearingDefect = sufferingFromHearingDefect;
  }

  public void setWithVisionCorrection(String withVisionCorrection)
  {
    this.withVisionCorrection = withVisionCorrection;
  }

  public void setWorkDutyType(String workDutyType)
  {
    this.workDutyType = workDutyType;
  }

  public void setWorkDutyTypeOther(String workDutyTypeOther)
  {
    this.workDutyTypeOther = workDutyTypeOther;
  }

  /**
   * Each String getter returns the field as stored, which can be empty or null; no enum lookup
   * happens, so none of them throws.
   */
  public String getAbleToHearVoice()
  {
    return ableToHearVoice;
  }

  public String getAbleToIdentifyColors()
  {
    return ableToIdentifyColors;
  }

  public String getCanReadDisplay()
  {
    return canReadDisplay;
  }

  public String getFitForWork()
  {
    return fitForWork;
  }

  public String getHealthFitnessParams()
  {
    return healthFitnessParams;
  }

  public String getIllnessNameList()
  {
    return illnessNameList;
  }

  public String getOtherIllness()
  {
    return otherIllness;
  }

  public String getOtherMajorDiseases()
  {
    return otherMajorDiseases;
  }

  public String getPatientName()
  {
    return patientName;
  }

  /**
   * Returns the printed salutation text, not a Salutation constant, unlike CertificateData's
   * getter of a similar name.
   */
  public String getPatientSalutation()
  {
    return salutation;
  }

  public String getReadingLanguage()
  {
    return readingLanguage;
  }

  public String getSufferingCondition()
  {
    return sufferingCondition;
  }

  public String getSufferingFromColorBlindness()
  {
    return sufferingFromColorBlindness;
  }

  public String getSufferingFromHearingDefect()
  {
    return sufferingFromHearingDefect;
  }

  public String getWithVisionCorrection()
  {
    return withVisionCorrection;
  }

  public String getWorkDutyType()
  {
    return workDutyType;
  }

  public String getWorkDutyTypeOther()
  {
    return workDutyTypeOther;
  }

  /**
   * Boolean getters follow the is-prefix naming, and isIncludeX returns the includeX field
   * directly.
   */
  public boolean isIllnessUnderControl()
  {
    return illnessUnderControl;
  }

  public boolean isIncludeChiefComplaints()
  {
    return includeChiefComplaints;
  }

  public boolean isIncludeColorBlindness()
  {
    return includeColorBlindness;
  }

  public boolean isIncludeHearingAbility()
  {
    return includeHearingAbility;
  }

  public boolean isIncludePatientHistory()
  {
    return includePatientHistory;
  }

  public boolean isIncludePatientSignature()
  {
    return includePatientSignature;
  }

  public boolean isIncludeReadingAbility()
  {
    return includeReadingAbility;
  }

  public boolean isIncludeVisionAbility()
  {
    return includeVisionAbility;
  }

  public boolean isNecessaryVaccinationTaken()
  {
    return necessaryVaccinationTaken;
  }
}
