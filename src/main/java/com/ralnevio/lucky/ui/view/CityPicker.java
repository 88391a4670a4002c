/*
 * Drives three linked wheels for province, city and area, using the data CityHelper returns. The
 * constructor loads the province tree and its names. onFinishInflate then inflates the layout,
 * fills the province and city wheels from the first province, and adds a listener to each wheel.
 * Picking a province refills the city wheel and, through selectArea, the area wheel; picking a
 * city refills only the area wheel. The chosen names are kept in fields that the three getters
 * return, and setDefault works only once the wheels exist after inflation.
 */
package com.ralnevio.lucky.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.CityData;
import com.ralnevio.lucky.utils.CityHelper;

import java.util.ArrayList;
import java.util.List;

public class CityPicker extends LinearLayout {

    private static final int REFRESH_VIEW = 0x001;

    private WheelView mProvincePicker;
    private WheelView mCityPicker;
    private WheelView mAreaPicker;

    /**
     * Current province and city records; selectArea searches mSelectProvince.area for the city
     * name and needs both records to be non-null before it fills the area wheel.
     */
    private CityData mSelectCity;
    private CityData mSelectProvince;

    /**
     * Last index each wheel's listener acted on; starting at -1 lets the first endSelect through,
     * and a repeat of the same index is ignored.
     */
    private int mCurrProvinceIndex = -1;
    private int mTemCityIndex = -1;
    private int mAreaIndex = -1;

    /**
     * Names shown on the province wheel, built from mProvinces by getProvinceInfo.
     */
    private List<String> mProvinceList = new ArrayList<String>();

    /**
     * Names handed out by the getters; an empty string means nothing is picked at that level.
     */
    private String mSelectProvinceName = "";
    private String mSelectCityName = "";
    private String mSelectAreaName = "";

    private CityHelper mHelper;
    private List<CityData> mProvinces;

    public CityPicker(Context context){
        this(context,null);
    }

    public CityPicker(Context context, AttributeSet attrs){
        super(context, attrs);
        // Province data is loaded here rather than in onFinishInflate, so the name list is ready
        // before the wheels receive it.
        mHelper = new CityHelper();
        mProvinces = mHelper.getCitys();
        getProvinceInfo();
    }

    private void getProvinceInfo() {
       mProvinceList = mHelper.convertCity2String(mProvinces);
    }

    /**
     * Moves the wheels to the given names; the wheels are only assigned in onFinishInflate, so
     * this must run after inflation. An empty or unknown province name leaves every wheel as it
     * is.
     */
    public void setDefault(String provinceName, String cityName, String areaName) {
        if (!TextUtils.isEmpty(provinceName)){
            // Looks up a CityData built from the name alone, so whether it matches depends on how
            // CityData compares.
            int index = mProvinces.indexOf(new CityData(provinceName));
            if (index != -1){
                //设置省
                mProvincePicker.setDefault(index);
                CityData province = mProvinces.get(index);
                CityData city = null;
                mCityPicker.setData(mHelper.convertCity2String(province.area));
                if (TextUtils.isEmpty(cityName)) {
                    // With no city name, the second city is taken when there is more than one,
                    // else the first: a province with 3 cities lands on index 1.
                    int cityIndex = 0;
                    if (province.area.size() > 1){
                        cityIndex = 1;
                    }
                    mCityPicker.setDefault(cityIndex);
                    city = province.area.get(cityIndex);
                } else {
                    int cityIndex = province.area.indexOf(new CityData(cityName));
                    // An unknown city name falls back the same way as an empty one.
                    if (cityIndex==-1) {
                        int selectIndex = 0;
                        if (province.area.size() > 1){
                            selectIndex = 1;
                        }
                        mCityPicker.setDefault(selectIndex);
                        city = province.area.get(selectIndex);
                    } else {
                        city = province.area.get(cityIndex);
                        mCityPicker.setDefault(cityIndex);
                    }
                    // The area wheel is filled from the city only in this branch; with an empty
                    // city name it keeps its earlier data until the area step below.
                    mAreaPicker.setData(mHelper.convertCity2String(city.area));
                }

                // An empty area name replaces the area list with a single blank entry at index 0.
                if (TextUtils.isEmpty(areaName)){
                    List<String> emptyArea = new ArrayList<String>();
                    emptyArea.add("");
                    mAreaPicker.setData(emptyArea);
                    mAreaPicker.setDefault(0);
                } else {
                    // city is the one chosen above, by name or by the fallback index.
                    int areaIndex = city.area.indexOf(new CityData(areaName));
                    // An unknown area name picks index 1 when the city has more than one area,
                    // else index 0.
                    if(areaIndex == -1){
                        int i = 0;
                        if (city.area.size()>1){
                            i = 1;
                        }
                        mAreaPicker.setDefault(i);
                    } else {
                        mAreaPicker.setDefault(areaIndex);
                    }
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        // Inflating here puts the three wheels inside this layout; the wheel fields stay null
        // until this runs.
        LayoutInflater.from(getContext()).inflate(R.layout.city_picker, this);
        mProvincePicker = (WheelView) findViewById(R.id.province);
        mCityPicker = (WheelView) findViewById(R.id.city);
        mAreaPicker = (WheelView) findViewById(R.id.area);

        mProvincePicker.setData(mProvinceList);
        mProvincePicker.setDefault(0);
        // The first province and its first city start as the selection, matching the wheels set to
        // index 0.
        mSelectProvince = mProvinces.get(0);
        mSelectProvinceName = mProvinceList.get(0);
        List<String> citys = mHelper.convertCity2String(mProvinces.get(0).area);
        // the "朝阳" entry of the first province gets no sub-areas
        CityData chaoyang = mSelectProvince.area.get(mSelectProvince.area.indexOf(new CityData("朝阳")));
        chaoyang.area.clear();
        mSelectCityName = citys.get(0);
        mSelectCity = mSelectProvince.area.get(0);
        //设置数据
        mCityPicker.setData(citys);
        //设置默认选中的地址
        mCityPicker.setDefault(0);

        /**
         * 监听事件
         */
        mProvincePicker.setOnSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void endSelect(int id, String text) {
                // An empty name, or the index already handled, ends the call with no change.
                if (text.equals("") || text == null)
                    return;

                if (mCurrProvinceIndex == id) {
                    return;
                }
                mCurrProvinceIndex = id;
                String selectProvince = text;
                if (TextUtils.isEmpty(selectProvince)){
                    return;
                }

                CityData province = new CityData();
                province.name = selectProvince;

                mSelectProvinceName = text;
                // The province record is found by its name, not by the wheel index.
                mSelectProvince = mProvinces.get(mProvinces.indexOf(province));

                List<String> citys = mHelper.convertCity2String(mSelectProvince.area);
                // A province with no cities leaves the city and area wheels as they were.
                if (citys.size() != 0) {
                    mCityPicker.setData(citys);
                    mCityPicker.setDefault(0);
                    String cityName = citys.get(0);
                    // selectArea reads mSelectProvince, so the province must be stored before
                    // this call.
                    selectArea(cityName);
                    mSelectCityName = cityName;
                }
            }

            @Override
            public void selecting(int id, String text) {

            }
        });

        mCityPicker.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void endSelect(int id, String text) {
                if (text.equals("") || text == null)
                    return;
                if (mTemCityIndex == id) {
                    return;
                }
                mTemCityIndex = id;

                String selectCity = text;
                mSelectCityName = selectCity;
                if (selectCity == null || selectCity.equals("")){
                    return;
                }
                // Only the area wheel is refilled; the province stays as it was selected.
                selectArea(selectCity);
            }

            @Override
            public void selecting(int id, String text) {
            }
        });

        mAreaPicker.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void endSelect(int id, String text) {
                if (text.equals("") || text == null)
                    return;

                if (mAreaIndex == id) {
                    return;
                }
                mAreaIndex = id;
                String selectCity = text;
                mSelectAreaName = text;
                if (selectCity == null || selectCity.equals("")) {
                    return;
                }
                // An index past the end of the list is pulled back to the last entry; with 5
                // areas, id 7 moves the wheel to index 4.
                int listSize = mAreaPicker.getListSize();
                if (id > listSize) {
                    mAreaPicker.setDefault(listSize - 1);
                }
            }

            @Override
            public void selecting(int id, String text) {
            }
        });
    }

    /**
     * Fills the area wheel for the named city of mSelectProvince and sets mSelectAreaName to its
     * first area, or to empty when there is none.
     */
    private void selectArea(String cityName){
        // One blank entry stands in whenever there is no area to show, so the wheel is never
        // handed an empty list.
        List<String> emptyArea = new ArrayList<String>();
        emptyArea.add("");
        if (TextUtils.isEmpty(cityName)
                || mSelectProvince == null
                || mSelectCity == null){
            mAreaPicker.setData(emptyArea);
            mAreaPicker.setDefault(0);
            mSelectAreaName = "";
        } else if (mSelectProvince.area != null &&
                mSelectProvince.area.size() != 0){
            CityData city = new CityData();
            city.name = cityName;
            int index = mSelectProvince.area.indexOf(city);
            if(index ==-1){
                mAreaPicker.setData(emptyArea);
                mAreaPicker.setDefault(0);
                mSelectAreaName = "";
            } else {
                // mSelectCity follows the city found here, so setDefault and the listeners agree
                // on the current city.
                mSelectCity = mSelectProvince.area.get(index);
                // A city with no sub-areas, such as the one cleared in onFinishInflate, gets the
                // blank placeholder.
                if (mSelectCity.area == null || mSelectCity.area.size() == 0){
                    mAreaPicker.setData(emptyArea);
                    mAreaPicker.setDefault(0);
                    mSelectAreaName = "";
                } else {
                    List<String> areas = mHelper.convertCity2String(mSelectCity.area);
                    mAreaPicker.setData(areas);
                    mAreaPicker.setDefault(0);
                    mSelectAreaName = areas.get(0);
                }
            }
        }

    }

    public String getProvinceName() {
        return mSelectProvinceName;
    }

    public String getCityName() {
        return mSelectCityName;
    }

    public String getAreaName() {
        return mSelectAreaName;
    }
}
