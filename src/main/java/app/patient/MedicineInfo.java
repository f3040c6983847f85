/*
 * Gson-mapped record of one medicine under upper-case JSON keys; fields absent from the JSON stay
 * null.
 */
package app.patient;

import com.google.gson.annotations.SerializedName;

public class MedicineInfo
{
  @SerializedName("FORM")
  public String dosageForm;
  @SerializedName("GENETIC_CODE")
  public String genericCode;
  @SerializedName("NAME")
  public String medicineName;
  @SerializedName("PHARMA")
  public String pharmaCompany;
  @SerializedName("THERAPEUTIC_AREA")
  public String therapeuticArea;

}
