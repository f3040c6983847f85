/*
 * A Realm lookup entry for a pharmaceutical company, made of an id key and an indexed company
 * name; getName and setName read and write the companyName column. PrescriptionItem.fromMap finds
 * these entries by case-insensitive name and creates any that are missing.
 */
package app.clinic3;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.app_clinic3_PharmaCompanyRealmProxyInterface;

public class PharmaCompany extends RealmObject implements app_clinic3_PharmaCompanyRealmProxyInterface{

    @PrimaryKey
    public long id;
    @Index
    public String companyName;

    public PharmaCompany() {
    }

    public String getName() {
        return realmGet$companyName();
    }

    public void setName(String name) {
        realmSet$companyName(name);
    }

    @Override
    public String realmGet$companyName() {
        return companyName;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$companyName(String companyName) {
        this.companyName = companyName;
    }
}
