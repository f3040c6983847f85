package app.clinic3;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.r4_2;

public class PharmaCompany extends RealmObject implements r4_2{

    @PrimaryKey
    public long id;
    @Index
    public String companyName;

    public PharmaCompany() {
    }

    public String getName() {
        return C1();
    }

    public void setName(String name) {
        w9(name);
    }

    @Override
    public String C1() {
        return companyName;
    }

    @Override
    public void a(long id) {
        this.id = id;
    }

    @Override
    public long b() {
        return id;
    }

    @Override
    public void w9(String companyName) {
        this.companyName = companyName;
    }
}
