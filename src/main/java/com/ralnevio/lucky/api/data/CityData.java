package com.ralnevio.lucky.api.data;

import java.util.ArrayList;
import java.util.List;

public class CityData {
    public String name;
    public List<CityData> area = new ArrayList<CityData>();

    public CityData() {
    }

    public CityData(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CityData && (name == null ? ((CityData) o).name == null : name.equals(((CityData) o).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
