package app.clinic3;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Named group of services; a service belongs to the category whose list contains it.
 */
public class ServiceCategory extends RealmObject {

    /**
     * Returns an empty map when isValid() is false or getRealm() is null. Otherwise it returns a map with a
     * serviceCategory key, which is "Miscellaneous" when no category lists this service id.
     * Validity is checked first, since Realm refuses getRealm() on a deleted object.
     */
    public static Map<String, Object> buildServiceCategoryMap(ServiceCharge serviceCharge) {
        Map<String, Object> categoryMap = new HashMap<>();
        if (!serviceCharge.isValid()) {
            return categoryMap;
        }
        if (serviceCharge.getRealm() == null) {
            return categoryMap;
        }
        // Find the category whose service list contains this service
        ServiceCategory serviceCategory =
                serviceCharge.getRealm()
                        .where(ServiceCategory.class)
                        .equalTo("serviceRealmList.realmObjectId",
                                serviceCharge.getServiceIdValue())
                        .findFirst();
        if (serviceCategory == null) {
            categoryMap.put("serviceCategory", "Miscellaneous");
            return categoryMap;
        }
        categoryMap.put("serviceCategory", serviceCategory.getCategoryNameOrDefault());
        return categoryMap;
    }

    @PrimaryKey
    public long id;
    public String categoryName;
    public RealmList<ServiceCharge> serviceRealmList;

    public ServiceCategory() {
    }

    public long getServiceCategoryIdValue() {
        return getId();
    }

    /**
     * Null and empty names both map to "Miscellaneous", matching the label used for services
     * without a category.
     */
    public String getCategoryNameOrDefault() {
        if (getCategoryName() == null || getCategoryName().isEmpty()) {
            return "Miscellaneous";
        }
        return getCategoryName();
    }

    public RealmList<ServiceCharge> getServicesList() {
        return getServices();
    }

    public void setCategoryNameValue(String value) {
        setCategoryName(value);
    }

    public void setServicesList(RealmList<ServiceCharge> value) {
        setServices(value);
    }

    public void setServices(RealmList<ServiceCharge> services) {
        this.serviceRealmList = services;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public RealmList<ServiceCharge> getServices() {
        return serviceRealmList;
    }
}
