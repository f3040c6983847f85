/*
 * Holds one patient certificate covering a treatment period, a rest period and a fit-from date,
 * serialized with Gson under the key given in each annotation. Choice fields are kept as enum
 * constant names inside strings, and the getters turn them back with valueOf, so a stored string
 * that is not an exact constant name makes those getters throw IllegalArgumentException. Every
 * date is an int produced by AppUtils.dateToInt, and every date field starts equal to
 * creationDate. The nested enums also build string arrays for choice lists.
 */
package app.patient;

import com.google.gson.annotations.SerializedName;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CertificateData
{
  /**
   * Stored by constant name in treatmentDateType and restDateType, both defaulting to From; the
   * On, From and To int fields sit beside each type string.
   */
  public enum CertificateDateMode
  {
    From, On;

    /**
     * Returns constant names in declaration order, here {"From", "On"}, which are exactly the
     * strings valueOf accepts, so an entry picked from this list can be stored as is.
     */
    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      CertificateDateMode[] values = values();
      for (CertificateDateMode value : values) {
        namesList.add(value.name());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }
  }

  /**
   * Each constant carries a printed form that can differ from its name, such as Mr versus "Mr.",
   * while the salutation field stores the name.
   */
  public enum ChildTitle
  {
    Mr("Mr."), Miss("Miss."), Mrs("Mrs."), Master("Master"), Smt("Smt.");
    private final String salutation;

    ChildTitle(String salutation)
    {
      this.salutation = salutation;
    }

    /**
     * Lists printed forms, not constant names: {"Mr.", "Miss.", "Mrs.", "Master", "Smt."}. Only
     * "Master" is also a constant name, so a chosen entry maps back to a constant through values()
     * at the same index; valueOf("Mr.") throws.
     */
    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      ChildTitle[] values = values();
      for (ChildTitle value : values) {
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
   * Stored by constant name in patientOccupation, Work by default; its names() returns constant
   * names, so entries round-trip through valueOf.
   */
  public enum PatientOccupation
  {
    Work, Duty, College, School;

    public static String[] names()
    {
      List<String> namesList = new ArrayList<>();
      PatientOccupation[] values = values();
      for (PatientOccupation value : values) {
        namesList.add(value.name());
      }
      String[] names = namesList.toArray(new String[namesList.size()]);
      return names;
    }
  }

  public int creationDate = AppUtils.dateToInt(new Date());
  /**
   * Default is the constant name "Mr", not the printed "Mr.".
   */
  @SerializedName("patientSalutation")
  public String salutation = ChildTitle.Mr.name();
  @SerializedName("patientName")
  public String patientName = "";
  @SerializedName("treatment")
  public String treatment = "";
  /**
   * Read back with valueOf in getTreatmentDateType, so text written by other code must match a
   * CertificateDateMode name exactly, case included.
   */
  @SerializedName("treatmentDateType")
  public String treatmentDateType = CertificateDateMode.From.name();
  @SerializedName("treatmentDateOn")
  public int treatmentDateOn = creationDate;
  @SerializedName("treatmentDateFrom")
  public int treatmentDateFrom = creationDate;
  @SerializedName("isTreatmentDateToIncluded")
  public boolean isTreatmentDateToIncluded = true;
  @SerializedName("treatmentDateTo")
  public int treatmentDateTo = creationDate;
  @SerializedName("isRestDateFromIncluded")
  public boolean isRestDateFromIncluded = true;
  @SerializedName("restDateType")
  public String restDateType = CertificateDateMode.From.name();
  @SerializedName("restDateOn")
  public int restDateOn = creationDate;
  @SerializedName("restDateFrom")
  public int restDateFrom = creationDate;
  @SerializedName("isRestDateToIncluded")
  public boolean isRestDateToIncluded = true;
  @SerializedName("restDateTo")
  public int restDateTo = creationDate;
  @SerializedName("isFitFromIncluded")
  public boolean isFitFromIncluded = true;
  @SerializedName("patientOccupation")
  public String patientOccupation = PatientOccupation.Work.name();
  @SerializedName("fitFromDate")
  public int fitFromDate = creationDate;
  /**
   * The only include flag that starts false; the other four start true.
   */
  @SerializedName("isPatientSignIncluded")
  public boolean isPatientSignIncluded = false;
  @SerializedName("additionalRemarks")
  public String additionalRemarks = "";

  public String getAdditionalRemarks()
  {
    return additionalRemarks;
  }

  public int getFitFromDate()
  {
    return fitFromDate;
  }

  public String getPatientName()
  {
    return patientName;
  }

  /**
   * Converts on each call. Throws IllegalArgumentException when the field holds no
   * PatientOccupation name, and NullPointerException when it is null.
   */
  public PatientOccupation getPatientOccupation()
  {
    return PatientOccupation.valueOf(patientOccupation);
  }

  /**
   * valueOf needs the constant name, so a field holding the printed form, such as "Mr.", throws
   * here.
   */
  public ChildTitle getPatientSalutation()
  {
    return ChildTitle.valueOf(salutation);
  }

  public int getRestDateFrom()
  {
    return restDateFrom;
  }

  public int getRestDateOn()
  {
    return restDateOn;
  }

  public int getRestDateTo()
  {
    return restDateTo;
  }

  public CertificateDateMode getRestDateType()
  {
    return CertificateDateMode.valueOf(restDateType);
  }

  public String getTreatment()
  {
    return treatment;
  }

  public int getTreatmentDateFrom()
  {
    return treatmentDateFrom;
  }

  public int getTreatmentDateOn()
  {
    return treatmentDateOn;
  }

  public int getTreatmentDateTo()
  {
    return treatmentDateTo;
  }

  public CertificateDateMode getTreatmentDateType()
  {
    return CertificateDateMode.valueOf(treatmentDateType);
  }

  public boolean isFitFromIncluded()
  {
    return isFitFromIncluded;
  }

  public boolean isPatientSignIncluded()
  {
    return isPatientSignIncluded;
  }

  public boolean isRestDateFromIncluded()
  {
    return isRestDateFromIncluded;
  }

  public boolean isRestDateToIncluded()
  {
    return isRestDateToIncluded;
  }

  public boolean isTreatmentDateToIncluded()
  {
    return isTreatmentDateToIncluded;
  }

  public void setAdditionalRemarks(String text)
  {
    this.additionalRemarks = text;
  }

  public void setFitFromDate(int fitFromDate)
  {
    this.fitFromDate = fitFromDate;
  }

  public void setFitFromIncluded(boolean fitFromIncluded)
  {
    isFitFromIncluded = fitFromIncluded;
  }

  public void setPatientName(String patientName)
  {
    this.patientName = patientName;
  }

  /**
   * Stores the constant name; a null argument throws NullPointerException from name() before the
   * field changes.
   */
  public void setPatientOccupation(PatientOccupation patientOccupation)
  {
    this.patientOccupation = patientOccupation.name();
  }

  public void setPatientSalutation(ChildTitle patientSalutation)
  {
    this.salutation = patientSalutation.name();
  }

  public void setPatientSignIncluded(boolean patientSignIncluded)
  {
    isPatientSignIncluded = patientSignIncluded;
  }

  public void setRestDateFrom(int restDateFrom)
  {
    this.restDateFrom = restDateFrom;
  }

  public void setRestDateFromIncluded(boolean restDateFromIncluded)
  {
    isRestDateFromIncluded = restDateFromIncluded;
  }

  public void setRestDateOn(int restDateOn)
  {
    this.restDateOn = restDateOn;
  }

  public void setRestDateTo(int restDateTo)
  {
    this.restDateTo = restDateTo;
  }

  public void setRestDateToIncluded(boolean restDateToIncluded)
  {
    isRestDateToIncluded = restDateToIncluded;
  }

  public void setRestDateType(CertificateDateMode restDateType)
  {
    this.restDateType = restDateType.name();
  }

  public void setTreatment(String treatment)
  {
    this.treatment = treatment;
  }

  public void setTreatmentDateFrom(int treatmentDateFrom)
  {
    this.treatmentDateFrom = treatmentDateFrom;
  }

  public void setTreatmentDateOn(int treatmentDateOn)
  {
    this.treatmentDateOn = treatmentDateOn;
  }

  public void setTreatmentDateTo(int treatmentDateTo)
  {
    this.treatmentDateTo = treatmentDateTo;
  }

  public void setTreatmentDateToIncluded(boolean treatmentDateToIncluded)
  {
    isTreatmentDateToIncluded = treatmentDateToIncluded;
  }

  /**
   * Like the other enum setters, keeps the name form that getTreatmentDateType later parses.
   */
  public void setTreatmentDateType(CertificateDateMode treatmentDateType)
  {
    this.treatmentDateType = treatmentDateType.name();
  }
}
