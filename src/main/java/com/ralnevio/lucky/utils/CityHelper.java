/*
 * Builds a three-level tree of CityData place names (province, then city, then area) from Android
 * string-array resources, and turns lists of those nodes into plain name lists. Province names
 * come from R.array.province, and getDistricts4City matches each one against localized R.string
 * values to pick a city array. Each city name is then matched by getArea4City against Chinese
 * literals written in the code to pick an area array. Both lookups build nodes through
 * genCityData4Name, and every resource read goes through the static context Lucky.S_CTX, which
 * must be set before any method here runs. The class keeps no state between calls, so every
 * request reads the resources again.
 */
package com.ralnevio.lucky.utils;

import android.content.res.Resources;
import android.text.TextUtils;

import com.ralnevio.lucky.Lucky;
import com.ralnevio.lucky.R;
import com.ralnevio.lucky.api.data.CityData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stateless helper with no fields, so any instance gives the same results and instances can be
 * created freely. Every public method reads resources through Lucky.S_CTX at call time instead of
 * caching them.
 */
public class CityHelper {

	/**
	 * Returns a newly built province list on every call, with cities and their areas filled in
	 * below each province. Nothing is cached, so each call repeats all the resource reads and the
	 * long name-matching chains. A caller that needs the tree more than once should keep the
	 * returned list. The caller owns the outer list and may change it, but some inner area lists
	 * can be immutable empty lists (see getDistricts4City and getArea4City).
	 */
	public List<CityData> getCitys() {
		// Delegates straight to buildCityList. The local variable adds no extra step, so any
		// caching or filtering added here would apply to every caller of getCitys.
		List<CityData> citys = buildCityList();
		return citys;
	}

	/**
	 * Builds the tree in two passes for each province. The province name picks a city list, and
	 * then each city name picks an area list. For example, a province array of three names where
	 * only two match a branch in getDistricts4City gives three province nodes: two that hold city
	 * lists and one whose area is an immutable empty list. Area nodes get no list of their own, so
	 * the tree stops at three levels.
	 */
	private List<CityData> buildCityList() {
		List<CityData> citys = new ArrayList<CityData>();
		// Output order follows the order of R.array.province exactly. No sorting or de-duplication
		// is done, so a name listed twice in the array gives two separate province nodes, each
		// with its own newly built city list.
		String[] province = Lucky.S_CTX.getResources().getStringArray(R.array.province);

		for (String p : province) {
			// A new node for each province, so callers that change one node do not affect the
			// result of a later getCitys call.
			CityData city = new CityData();
			city.name = p;
			// getDistricts4City reads only the node's name, so the name must be set before this
			// call. Setting it afterwards would make the lookup see an empty name and return an
			// empty list.
			city.area = getDistricts4City(city);
			// In the code shown, getDistricts4City never returns null; it gives either an
			// immutable empty list or a new ArrayList. The size check skips the inner loop for
			// provinces that matched no branch.
			if (city.area != null && city.area.size() > 0) {
				for (CityData data : city.area) {
					// Area lookup uses only the city's name, not its province. A city name that
					// appears under two provinces would get the same area array in both places,
					// and a city name with no matching literal gets an immutable empty list. The
					// area nodes returned here never have their own area set.
					data.area = getArea4City(data);
				}
			}
			// Every province is added whether or not any cities matched, so the returned list
			// always has exactly as many entries as R.array.province.
			citys.add(city);
		}
		return citys;
	}

	/**
	 * Flattens one level of the tree into its names and ignores any nested area lists. Order is
	 * kept: nodes named "A" and "B" give ["A", "B"].
	 */
	public List<String> convertCity2String(List<CityData> citys) {
		List<String> names = new ArrayList<String>();
		// Both null and empty input give a new, changeable empty list instead of null, so callers
		// can add to the result without checking. Null elements inside a non-empty list are not
		// skipped and would throw a NullPointerException when city.name is read.
		if (null != citys && citys.size() != 0) {
			for (CityData city : citys) {
				// The name is copied as it stands, so a node whose name is null adds a null entry,
				// and duplicate names give duplicate entries.
				names.add(city.name);
			}
		}
		return names;
	}

	/**
	 * 省份名转换为城市列表
	 */
	public List<CityData> getDistricts4City(CityData data) {
		// Works on one province node. It reads only data.name and never changes data, and it
		// returns a new list of city nodes that carry only names.
		String[] names;
		// Resources is taken from the static context on each call. Because the province names
		// below are matched through getString, the result depends on the current locale's string
		// values.
		Resources r = Lucky.S_CTX.getResources();

		// A null node or an empty name returns an immutable empty list. Adding to this list throws
		// UnsupportedOperationException, so callers must copy it before changing it.
		if (null == data || TextUtils.isEmpty(data.name)) {
			return Collections.emptyList();
		}

		// Matching is an exact, case-sensitive String.equals against the localized resource text,
		// so extra whitespace or a different script in data.name finds no branch. Each test calls
		// getString again, which means a name that matches late in the chain reads many strings
		// first. The first branch that matches wins.
		if (data.name.equals(r.getString(R.string.bj))) {
			names = r.getStringArray(R.array.city_beijing);
			// genCityData4Name wraps each array entry in a new node with only its name set. The
			// returned ArrayList is new and changeable, unlike the empty-list results of this
			// method.
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.tj))) {
			names = r.getStringArray(R.array.city_tianjin);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.sh))) {
			names = r.getStringArray(R.array.city_shanghai);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.cq))) {
			names = r.getStringArray(R.array.city_chongqing);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.zj))) {
			names = r.getStringArray(R.array.city_zhejiang);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.gd))) {
			names = r.getStringArray(R.array.city_guangdong);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.js))) {
			names = r.getStringArray(R.array.city_jiangsu);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.sd))) {
			names = r.getStringArray(R.array.city_shandong);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.fj))) {
			names = r.getStringArray(R.array.city_fujian);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.ah))) {
			names = r.getStringArray(R.array.city_anhui);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.sc))) {
			names = r.getStringArray(R.array.city_sichuan);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.hubei))) {
			names = r.getStringArray(R.array.city_hubei);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.hebei))) {
			names = r.getStringArray(R.array.city_hebei);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.yn))) {
			names = r.getStringArray(R.array.city_yunnan);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.hlj))) {
			// The string key hlj is paired with the array key city_hlj. Both names are used as
			// they stand, and renaming either resource means changing this line.
			names = r.getStringArray(R.array.city_hlj);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.jl))) {
			names = r.getStringArray(R.array.city_jilin);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.ln))) {
			names = r.getStringArray(R.array.city_liaoning);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.hainan))) {
			names = r.getStringArray(R.array.city_hainan);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.hunan))) {
			names = r.getStringArray(R.array.city_hunan);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.heinan))) {
			// The string key heinan is the one paired with the array city_henan. The keys differ
			// in spelling, so a rename must keep this pairing instead of matching the names by
			// eye.
			names = r.getStringArray(R.array.city_henan);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.gz))) {
			names = r.getStringArray(R.array.city_guizhou);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.jx))) {
			names = r.getStringArray(R.array.city_jiangxi);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.gx))) {
			names = r.getStringArray(R.array.city_guangxi);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.sanxi))) {
			// The string key sanxi reads city_shan3xi, while the next branch pairs shanxi with
			// city_shan1xi. Swapping the two keys would give each of these provinces the other's
			// cities without any error, because both arrays exist.
			names = r.getStringArray(R.array.city_shan3xi);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.shanxi))) {
			names = r.getStringArray(R.array.city_shan1xi);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.qh))) {
			names = r.getStringArray(R.array.city_qinghai);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.nx))) {
			names = r.getStringArray(R.array.city_ningxia);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.gu))) {
			// The string key gu is paired with city_gansu. Only the key names tie the province
			// string to its array, so both resources must keep their names for this branch to
			// match.
			names = r.getStringArray(R.array.city_gansu);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.xz))) {
			names = r.getStringArray(R.array.city_xizang);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.nmg))) {
			names = r.getStringArray(R.array.city_neimenggu);
			return genCityData4Name(names);
		} else if (data.name.equals(r.getString(R.string.xj))) {
			names = r.getStringArray(R.array.city_xinjiang);
			return genCityData4Name(names);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * 地区列表
	 * 
	 * @param data
	 */
	public List<CityData> getArea4City(CityData data) {
		// Works like getDistricts4City, one level down. It takes a city node and returns a new
		// list of area nodes that carry only names. Unlike the province step, the keys here are
		// Chinese string literals written in the code rather than string resources, so the match
		// does not change with locale.
		String[] names;
		// Resources is used only to read the area arrays. The literals below decide which array is
		// read, so the city names in the city_* arrays must be spelled exactly as these literals
		// for a city to get any areas.
		Resources r = Lucky.S_CTX.getResources();
		// Null or empty-named input returns an immutable empty list, just as the province lookup
		// does; callers must not add to it.
		if (null == data || TextUtils.isEmpty(data.name)) {
			return Collections.emptyList();
		} else if (data.name.equals("丽水")) {
			names = r.getStringArray(R.array.area_lishui);
			return genCityData4Name(names);
		} else if (data.name.equals("舟山")) {
			names = r.getStringArray(R.array.area_zhoushan);
			return genCityData4Name(names);
		} else if (data.name.equals("宁波")) {
			names = r.getStringArray(R.array.area_ningbo);
			return genCityData4Name(names);
		} else if (data.name.equals("衢州")) {
			names = r.getStringArray(R.array.area_quzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("温州")) {
			names = r.getStringArray(R.array.area_wenzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("杭州")) {
			// Each branch reads its own array and builds new nodes, so two calls for "杭州" return
			// separate lists that can be changed without affecting each other.
			names = r.getStringArray(R.array.area_hangzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("台州")) {
			names = r.getStringArray(R.array.area_taizhou);
			return genCityData4Name(names);
		} else if (data.name.equals("嘉兴")) {
			names = r.getStringArray(R.array.area_jiaxing);
			return genCityData4Name(names);
		} else if (data.name.equals("绍兴")) {
			names = r.getStringArray(R.array.area_shaoxing);
			return genCityData4Name(names);
		} else if (data.name.equals("金华")) {
			names = r.getStringArray(R.array.area_jinhua);
			return genCityData4Name(names);
		} else if (data.name.equals("湖州")) {
			names = r.getStringArray(R.array.area_huzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("珠海")) {
			names = r.getStringArray(R.array.area_zhuhai);
			return genCityData4Name(names);
		} else if (data.name.equals("惠州")) {
			names = r.getStringArray(R.array.area_huizhou);
			return genCityData4Name(names);
		} else if (data.name.equals("清远")) {
			names = r.getStringArray(R.array.area_qingyuan);
			return genCityData4Name(names);
		} else if (data.name.equals("韶关")) {
			names = r.getStringArray(R.array.area_shaoguan);
			return genCityData4Name(names);
		} else if (data.name.equals("江门")) {
			names = r.getStringArray(R.array.area_jiangmen);
			return genCityData4Name(names);
		} else if (data.name.equals("揭阳")) {
			names = r.getStringArray(R.array.area_jieyang);
			return genCityData4Name(names);
		} else if (data.name.equals("云浮")) {
			names = r.getStringArray(R.array.area_yunfu);
			return genCityData4Name(names);
		} else if (data.name.equals("佛山")) {
			names = r.getStringArray(R.array.area_foshan);
			return genCityData4Name(names);
		} else if (data.name.equals("广州")) {
			// Branches are independent and no literal repeats in the shown chain, so the order of
			// branches affects only how many comparisons run before a match, not which array is
			// chosen.
			names = r.getStringArray(R.array.area_guangzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("深圳")) {
			names = r.getStringArray(R.array.area_shenzhen);
			return genCityData4Name(names);
		} else if (data.name.equals("河源")) {
			names = r.getStringArray(R.array.area_heyuan);
			return genCityData4Name(names);
		} else if (data.name.equals("汕头")) {
			names = r.getStringArray(R.array.area_shantou);
			return genCityData4Name(names);
		} else if (data.name.equals("汕尾")) {
			names = r.getStringArray(R.array.area_shanwei);
			return genCityData4Name(names);
		} else if (data.name.equals("茂名")) {
			names = r.getStringArray(R.array.area_maoming);
			return genCityData4Name(names);
		} else if (data.name.equals("肇庆")) {
			names = r.getStringArray(R.array.area_zhaoqing);
			return genCityData4Name(names);
		} else if (data.name.equals("东莞")) {
			names = r.getStringArray(R.array.area_dongguan);
			return genCityData4Name(names);
		} else if (data.name.equals("湛江")) {
			names = r.getStringArray(R.array.area_zhanjiang);
			return genCityData4Name(names);
		} else if (data.name.equals("潮州")) {
			names = r.getStringArray(R.array.area_chaozhou);
			return genCityData4Name(names);
		} else if (data.name.equals("阳江")) {
			names = r.getStringArray(R.array.area_yangjiang);
			return genCityData4Name(names);
		} else if (data.name.equals("梅州")) {
			names = r.getStringArray(R.array.area_meizhou);
			return genCityData4Name(names);
		} else if (data.name.equals("连云港")) {
			names = r.getStringArray(R.array.area_lianyungang);
			return genCityData4Name(names);
		} else if (data.name.equals("盐城")) {
			names = r.getStringArray(R.array.area_yancheng);
			return genCityData4Name(names);
		} else if (data.name.equals("无锡")) {
			names = r.getStringArray(R.array.area_wuxi);
			return genCityData4Name(names);
		} else if (data.name.equals("宿迁")) {
			names = r.getStringArray(R.array.area_suqian);
			return genCityData4Name(names);
		} else if (data.name.equals("扬州")) {
			names = r.getStringArray(R.array.area_yangzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("镇江")) {
			names = r.getStringArray(R.array.area_zhenjiang);
			return genCityData4Name(names);
		} else if (data.name.equals("南京")) {
			// Adding a city means adding its area array to the resources and a branch here whose
			// literal matches the name used in the matching city_* array, character for character.
			names = r.getStringArray(R.array.area_nanjing);
			return genCityData4Name(names);
		} else if (data.name.equals("徐州")) {
			names = r.getStringArray(R.array.area_xuzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("泰州")) {
			// Cities whose names share a pinyin (台州/泰州, 苏州/宿州, 福州/抚州) read arrays told
			// apart by a tone digit, so each keeps its own areas.
			names = r.getStringArray(R.array.area_tai4zhou);
			return genCityData4Name(names);
		} else if (data.name.equals("南通")) {
			names = r.getStringArray(R.array.area_nantong);
			return genCityData4Name(names);
		} else if (data.name.equals("常州")) {
			names = r.getStringArray(R.array.area_changzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("淮安")) {
			names = r.getStringArray(R.array.area_huaian);
			return genCityData4Name(names);
		} else if (data.name.equals("苏州")) {
			names = r.getStringArray(R.array.area_suzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("淄博")) {
			names = r.getStringArray(R.array.area_zibo);
			return genCityData4Name(names);
		} else if (data.name.equals("烟台")) {
			names = r.getStringArray(R.array.area_yantai);
			return genCityData4Name(names);
		} else if (data.name.equals("日照")) {
			names = r.getStringArray(R.array.area_rizhao);
			return genCityData4Name(names);
		} else if (data.name.equals("荷泽")) {
			names = r.getStringArray(R.array.area_heze);
			return genCityData4Name(names);
		} else if (data.name.equals("潍坊")) {
			names = r.getStringArray(R.array.area_weifang);
			return genCityData4Name(names);
		} else if (data.name.equals("济南")) {
			// "济南" and "济宁" share their first character, but because equals compares whole strings
			// they reach separate branches and read different arrays.
			names = r.getStringArray(R.array.area_jinan);
			return genCityData4Name(names);
		} else if (data.name.equals("济宁")) {
			names = r.getStringArray(R.array.area_jining);
			return genCityData4Name(names);
		} else if (data.name.equals("青岛")) {
			names = r.getStringArray(R.array.area_qingdao);
			return genCityData4Name(names);
		} else if (data.name.equals("临沂")) {
			names = r.getStringArray(R.array.area_linxi);
			return genCityData4Name(names);
		} else if (data.name.equals("威海")) {
			names = r.getStringArray(R.array.area_weihai);
			return genCityData4Name(names);
		} else if (data.name.equals("莱芜")) {
			names = r.getStringArray(R.array.area_laiwu);
			return genCityData4Name(names);
		} else if (data.name.equals("泰安")) {
			names = r.getStringArray(R.array.area_taian);
			return genCityData4Name(names);
		} else if (data.name.equals("东营")) {
			names = r.getStringArray(R.array.area_dongying);
			return genCityData4Name(names);
		} else if (data.name.equals("聊城")) {
			names = r.getStringArray(R.array.area_liaocheng);
			return genCityData4Name(names);
		} else if (data.name.equals("枣庄")) {
			names = r.getStringArray(R.array.area_zaozhuang);
			return genCityData4Name(names);
		} else if (data.name.equals("滨州")) {
			names = r.getStringArray(R.array.area_binzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("德州")) {
			names = r.getStringArray(R.array.area_dezhou);
			return genCityData4Name(names);
		} else if (data.name.equals("南平")) {
			names = r.getStringArray(R.array.area_nanping);
			return genCityData4Name(names);
		} else if (data.name.equals("厦门")) {
			names = r.getStringArray(R.array.area_xiamen);
			return genCityData4Name(names);
		} else if (data.name.equals("福州")) {
			names = r.getStringArray(R.array.area_fuzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("宁德")) {
			names = r.getStringArray(R.array.area_ningde);
			return genCityData4Name(names);
		} else if (data.name.equals("龙岩")) {
			names = r.getStringArray(R.array.area_longyan);
			return genCityData4Name(names);
		} else if (data.name.equals("莆田")) {
			names = r.getStringArray(R.array.area_putian);
			return genCityData4Name(names);
		} else if (data.name.equals("漳州")) {
			names = r.getStringArray(R.array.area_zhangzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("泉州")) {
			names = r.getStringArray(R.array.area_quanzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("三明")) {
			names = r.getStringArray(R.array.area_sanming);
			return genCityData4Name(names);
		} else if (data.name.equals("淮南")) {
			names = r.getStringArray(R.array.area_huainan);
			return genCityData4Name(names);
		} else if (data.name.equals("黄山")) {
			names = r.getStringArray(R.array.area_huangshan);
			return genCityData4Name(names);
		} else if (data.name.equals("蚌埠")) {
			names = r.getStringArray(R.array.area_bengbu);
			return genCityData4Name(names);
		} else if (data.name.equals("合肥")) {
			names = r.getStringArray(R.array.area_hefei);
			return genCityData4Name(names);
		} else if (data.name.equals("宿州")) {
			// The array key here carries a tone digit (area_su4zhou), following the scheme
			// described at the 泰州 branch above.
			names = r.getStringArray(R.array.area_su4zhou);
			return genCityData4Name(names);
		} else if (data.name.equals("六安")) {
			names = r.getStringArray(R.array.area_liuan);
			return genCityData4Name(names);
		} else if (data.name.equals("池州")) {
			names = r.getStringArray(R.array.area_chizhou);
			return genCityData4Name(names);
		} else if (data.name.equals("芜湖")) {
			names = r.getStringArray(R.array.area_wuhu);
			return genCityData4Name(names);
		} else if (data.name.equals("宣城")) {
			names = r.getStringArray(R.array.area_xuancheng);
			return genCityData4Name(names);
		} else if (data.name.equals("巢湖")) {
			names = r.getStringArray(R.array.area_chaohu);
			return genCityData4Name(names);
		} else if (data.name.equals("亳州")) {
			names = r.getStringArray(R.array.area_haozhou);
			return genCityData4Name(names);
		} else if (data.name.equals("阜阳")) {
			names = r.getStringArray(R.array.area_fuyang);
			return genCityData4Name(names);
		} else if (data.name.equals("铜陵")) {
			names = r.getStringArray(R.array.area_tongling);
			return genCityData4Name(names);
		} else if (data.name.equals("淮北")) {
			names = r.getStringArray(R.array.area_huaibei);
			return genCityData4Name(names);
		} else if (data.name.equals("滁州")) {
			names = r.getStringArray(R.array.area_chuzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("马鞍山")) {
			names = r.getStringArray(R.array.area_maanshan);
			return genCityData4Name(names);
		} else if (data.name.equals("安庆")) {
			names = r.getStringArray(R.array.area_anqing);
			return genCityData4Name(names);
		} else if (data.name.equals("宜宾")) {
			names = r.getStringArray(R.array.area_yibin);
			return genCityData4Name(names);
		} else if (data.name.equals("巴中")) {
			names = r.getStringArray(R.array.area_bazhong);
			return genCityData4Name(names);
		} else if (data.name.equals("南充")) {
			names = r.getStringArray(R.array.area_nanchong);
			return genCityData4Name(names);
		} else if (data.name.equals("成都")) {
			names = r.getStringArray(R.array.area_chengdu);
			return genCityData4Name(names);
		} else if (data.name.equals("凉山彝族")) {
			names = r.getStringArray(R.array.area_liangshanyizu);
			return genCityData4Name(names);
		} else if (data.name.equals("眉山")) {
			names = r.getStringArray(R.array.area_meishan);
			return genCityData4Name(names);
		} else if (data.name.equals("阿坝")) {
			names = r.getStringArray(R.array.area_aba);
			return genCityData4Name(names);
		} else if (data.name.equals("乐山")) {
			names = r.getStringArray(R.array.area_leshan);
			return genCityData4Name(names);
		} else if (data.name.equals("绵阳")) {
			names = r.getStringArray(R.array.area_mianyang);
			return genCityData4Name(names);
		} else if (data.name.equals("广安")) {
			names = r.getStringArray(R.array.area_guangan);
			return genCityData4Name(names);
		} else if (data.name.equals("广元")) {
			names = r.getStringArray(R.array.area_guangyuan);
			return genCityData4Name(names);
		} else if (data.name.equals("德阳")) {
			names = r.getStringArray(R.array.area_deyang);
			return genCityData4Name(names);
		} else if (data.name.equals("资阳")) {
			names = r.getStringArray(R.array.area_ziyang);
			return genCityData4Name(names);
		} else if (data.name.equals("达州")) {
			names = r.getStringArray(R.array.area_dazhou);
			return genCityData4Name(names);
		} else if (data.name.equals("泸州")) {
			names = r.getStringArray(R.array.area_luzou);
			return genCityData4Name(names);
		} else if (data.name.equals("自贡")) {
			names = r.getStringArray(R.array.area_zigong);
			return genCityData4Name(names);
		} else if (data.name.equals("遂宁")) {
			names = r.getStringArray(R.array.area_suining);
			return genCityData4Name(names);
		} else if (data.name.equals("甘孜藏族")) {
			// Only this literal is matched; the array key used here is read as it stands and does
			// not need to spell out the city name.
			names = r.getStringArray(R.array.area_ganmuzangdu);
			return genCityData4Name(names);
		} else if (data.name.equals("雅安")) {
			names = r.getStringArray(R.array.area_yaan);
			return genCityData4Name(names);
		} else if (data.name.equals("内江")) {
			names = r.getStringArray(R.array.area_neijiang);
			return genCityData4Name(names);
		} else if (data.name.equals("攀枝花")) {
			names = r.getStringArray(R.array.area_panzhihua);
			return genCityData4Name(names);
		} else if (data.name.equals("咸宁")) {
			names = r.getStringArray(R.array.area_xianing);
			return genCityData4Name(names);
		} else if (data.name.equals("宜昌")) {
			names = r.getStringArray(R.array.area_yichang);
			return genCityData4Name(names);
		} else if (data.name.equals("黄冈")) {
			names = r.getStringArray(R.array.area_huanggang);
			return genCityData4Name(names);
		} else if (data.name.equals("荆州")) {
			names = r.getStringArray(R.array.area_jingzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("孝感")) {
			names = r.getStringArray(R.array.area_xiaogan);
			return genCityData4Name(names);
		} else if (data.name.equals("荆门")) {
			names = r.getStringArray(R.array.area_jingmen);
			return genCityData4Name(names);
		} else if (data.name.equals("十堰")) {
			names = r.getStringArray(R.array.area_shiyan);
			return genCityData4Name(names);
		} else if (data.name.equals("鄂州")) {
			names = r.getStringArray(R.array.area_ezhou);
			return genCityData4Name(names);
		} else if (data.name.equals("恩施")) {
			names = r.getStringArray(R.array.area_enshi);
			return genCityData4Name(names);
		} else if (data.name.equals("武汉")) {
			names = r.getStringArray(R.array.area_wuhan);
			return genCityData4Name(names);
		} else if (data.name.equals("随州")) {
			names = r.getStringArray(R.array.area_suizhou);
			return genCityData4Name(names);
		} else if (data.name.equals("黄石")) {
			names = r.getStringArray(R.array.area_huangshi);
			return genCityData4Name(names);
		} else if (data.name.equals("襄樊")) {
			names = r.getStringArray(R.array.area_xiangfan);
			return genCityData4Name(names);
		} else if (data.name.equals("张家口")) {
			names = r.getStringArray(R.array.area_zhangjiakou);
			return genCityData4Name(names);
		} else if (data.name.equals("邯郸")) {
			names = r.getStringArray(R.array.area_handan);
			return genCityData4Name(names);
		} else if (data.name.equals("邢台")) {
			names = r.getStringArray(R.array.area_xingtai);
			return genCityData4Name(names);
		} else if (data.name.equals("衡水")) {
			names = r.getStringArray(R.array.area_hengshui);
			return genCityData4Name(names);
		} else if (data.name.equals("秦皇岛")) {
			names = r.getStringArray(R.array.area_qinhuangdao);
			return genCityData4Name(names);
		} else if (data.name.equals("廊坊")) {
			names = r.getStringArray(R.array.area_langfang);
			return genCityData4Name(names);
		} else if (data.name.equals("保定")) {
			names = r.getStringArray(R.array.area_baoding);
			return genCityData4Name(names);
		} else if (data.name.equals("承德")) {
			names = r.getStringArray(R.array.area_chengde);
			return genCityData4Name(names);
		} else if (data.name.equals("唐山")) {
			names = r.getStringArray(R.array.area_tangshan);
			return genCityData4Name(names);
		} else if (data.name.equals("沧州")) {
			names = r.getStringArray(R.array.area_cangzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("石家庄")) {
			names = r.getStringArray(R.array.area_shijiazhuang);
			return genCityData4Name(names);
		} else if (data.name.equals("德宏")) {
			names = r.getStringArray(R.array.area_dehong);
			return genCityData4Name(names);
		} else if (data.name.equals("玉溪")) {
			names = r.getStringArray(R.array.area_yuxi);
			return genCityData4Name(names);
		} else if (data.name.equals("曲靖")) {
			names = r.getStringArray(R.array.area_qujing);
			return genCityData4Name(names);
		} else if (data.name.equals("保山")) {
			names = r.getStringArray(R.array.area_baoshan);
			return genCityData4Name(names);
		} else if (data.name.equals("怒江")) {
			names = r.getStringArray(R.array.area_nujiang);
			return genCityData4Name(names);
		} else if (data.name.equals("迪庆")) {
			names = r.getStringArray(R.array.area_diqing);
			return genCityData4Name(names);
		} else if (data.name.equals("昭通")) {
			names = r.getStringArray(R.array.area_zhaotong);
			return genCityData4Name(names);
		} else if (data.name.equals("昆明")) {
			names = r.getStringArray(R.array.area_kunming);
			return genCityData4Name(names);
		} else if (data.name.equals("楚雄")) {
			names = r.getStringArray(R.array.area_chuxiong);
			return genCityData4Name(names);
		} else if (data.name.equals("文山")) {
			names = r.getStringArray(R.array.area_wenshan);
			return genCityData4Name(names);
		} else if (data.name.equals("西双版纳")) {
			names = r.getStringArray(R.array.area_xishuangbanna);
			return genCityData4Name(names);
		} else if (data.name.equals("丽江")) {
			names = r.getStringArray(R.array.area_lijiang);
			return genCityData4Name(names);
		} else if (data.name.equals("红河")) {
			names = r.getStringArray(R.array.area_honghe);
			return genCityData4Name(names);
		} else if (data.name.equals("大理")) {
			names = r.getStringArray(R.array.area_dali);
			return genCityData4Name(names);
		} else if (data.name.equals("临沧")) {
			names = r.getStringArray(R.array.area_lincang);
			return genCityData4Name(names);
		} else if (data.name.equals("思茅")) {
			names = r.getStringArray(R.array.area_simao);
			return genCityData4Name(names);
		} else if (data.name.equals("鹤岗")) {
			names = r.getStringArray(R.array.area_hegang);
			return genCityData4Name(names);
		} else if (data.name.equals("大兴安岭地")) {
			names = r.getStringArray(R.array.area_daxinganlingdi);
			return genCityData4Name(names);
		} else if (data.name.equals("大庆")) {
			names = r.getStringArray(R.array.area_daqing);
			return genCityData4Name(names);
		} else if (data.name.equals("七台河")) {
			names = r.getStringArray(R.array.area_qitaihe);
			return genCityData4Name(names);
		} else if (data.name.equals("齐齐哈尔")) {
			names = r.getStringArray(R.array.area_qiqihaer);
			return genCityData4Name(names);
		} else if (data.name.equals("牡丹江")) {
			names = r.getStringArray(R.array.area_mudanjiang);
			return genCityData4Name(names);
		} else if (data.name.equals("黑河")) {
			names = r.getStringArray(R.array.area_heihe);
			return genCityData4Name(names);
		} else if (data.name.equals("双鸭山")) {
			names = r.getStringArray(R.array.area_shuangyashan);
			return genCityData4Name(names);
		} else if (data.name.equals("绥化")) {
			names = r.getStringArray(R.array.area_suihua);
			return genCityData4Name(names);
		} else if (data.name.equals("伊春")) {
			// 伊春 reads area_yichun. The 宜春 branch further down reads area_yi1chun instead, so the
			// two cities keep separate area lists despite sharing a pinyin spelling.
			names = r.getStringArray(R.array.area_yichun);
			return genCityData4Name(names);
		} else if (data.name.equals("佳木斯")) {
			names = r.getStringArray(R.array.area_jms);
			return genCityData4Name(names);
		} else if (data.name.equals("哈尔滨")) {
			names = r.getStringArray(R.array.area_haerbin);
			return genCityData4Name(names);
		} else if (data.name.equals("鸡西")) {
			names = r.getStringArray(R.array.area_jixi);
			return genCityData4Name(names);
		} else if (data.name.equals("松原")) {
			names = r.getStringArray(R.array.area_songyuan);
			return genCityData4Name(names);
		} else if (data.name.equals("四平")) {
			names = r.getStringArray(R.array.area_siping);
			return genCityData4Name(names);
		} else if (data.name.equals("白城")) {
			names = r.getStringArray(R.array.area_baicheng);
			return genCityData4Name(names);
		} else if (data.name.equals("白山")) {
			names = r.getStringArray(R.array.area_baishan);
			return genCityData4Name(names);
		} else if (data.name.equals("吉林")) {
			// "吉林" is matched here as a city name only. Province matching for R.string.jl happens
			// in getDistricts4City, so this branch fires only when a city entry is literally "吉林".
			names = r.getStringArray(R.array.area_jilin);
			return genCityData4Name(names);
		} else if (data.name.equals("通化")) {
			names = r.getStringArray(R.array.area_tongchuan);
			return genCityData4Name(names);
		} else if (data.name.equals("长春")) {
			names = r.getStringArray(R.array.area_changchun);
			return genCityData4Name(names);
		} else if (data.name.equals("延边朝鲜族")) {
			names = r.getStringArray(R.array.area_yanbianchaoxianzu);
			return genCityData4Name(names);
		} else if (data.name.equals("辽源")) {
			names = r.getStringArray(R.array.area_liaoyuan);
			return genCityData4Name(names);
		} else if (data.name.equals("铁岭")) {
			names = r.getStringArray(R.array.area_tieling);
			return genCityData4Name(names);
		} else if (data.name.equals("葫芦岛")) {
			names = r.getStringArray(R.array.area_huludao);
			return genCityData4Name(names);
		} else if (data.name.equals("营口")) {
			names = r.getStringArray(R.array.area_yingkou);
			return genCityData4Name(names);
		} else if (data.name.equals("本溪")) {
			names = r.getStringArray(R.array.area_benxi);
			return genCityData4Name(names);
		} else if (data.name.equals("辽阳")) {
			names = r.getStringArray(R.array.area_liaoyang);
			return genCityData4Name(names);
		} else if (data.name.equals("盘锦")) {
			names = r.getStringArray(R.array.area_panjin);
			return genCityData4Name(names);
		} else if (data.name.equals("阜新")) {
			names = r.getStringArray(R.array.area_fuxin);
			return genCityData4Name(names);
		} else if (data.name.equals("朝阳")) {
			names = r.getStringArray(R.array.area_chaoyang);
			return genCityData4Name(names);
		} else if (data.name.equals("锦州")) {
			names = r.getStringArray(R.array.area_jinzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("抚顺")) {
			names = r.getStringArray(R.array.area_fushun);
			return genCityData4Name(names);
		} else if (data.name.equals("丹东")) {
			names = r.getStringArray(R.array.area_dandong);
			return genCityData4Name(names);
		} else if (data.name.equals("沈阳")) {
			names = r.getStringArray(R.array.area_shenyang);
			return genCityData4Name(names);
		} else if (data.name.equals("鞍山")) {
			names = r.getStringArray(R.array.area_anshan);
			return genCityData4Name(names);
		} else if (data.name.equals("大连")) {
			names = r.getStringArray(R.array.area_dalian);
			return genCityData4Name(names);
		} else if (data.name.equals("海口")) {
			names = r.getStringArray(R.array.area_haikou);
			return genCityData4Name(names);
		} else if (data.name.equals("郴州")) {
			names = r.getStringArray(R.array.area_chenzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("岳阳")) {
			names = r.getStringArray(R.array.area_yueyang);
			return genCityData4Name(names);
		} else if (data.name.equals("怀化")) {
			names = r.getStringArray(R.array.area_huaihua);
			return genCityData4Name(names);
		} else if (data.name.equals("娄底")) {
			names = r.getStringArray(R.array.area_loudi);
			return genCityData4Name(names);
		} else if (data.name.equals("张家界")) {
			names = r.getStringArray(R.array.area_zhangjiajie);
			return genCityData4Name(names);
		} else if (data.name.equals("益阳")) {
			names = r.getStringArray(R.array.area_yiyang);
			return genCityData4Name(names);
		} else if (data.name.equals("湘西土家族苗族")) {
			// The literal holds the full text "湘西土家族苗族", and only an entry spelled exactly this
			// way in the city array reaches this branch.
			names = r.getStringArray(R.array.area_xiangxitujiamiaozu);
			return genCityData4Name(names);
		} else if (data.name.equals("常德")) {
			names = r.getStringArray(R.array.area_changde);
			return genCityData4Name(names);
		} else if (data.name.equals("湘潭")) {
			names = r.getStringArray(R.array.area_xiangtan);
			return genCityData4Name(names);
		} else if (data.name.equals("永州")) {
			names = r.getStringArray(R.array.area_yongzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("衡阳")) {
			names = r.getStringArray(R.array.area_hengyang);
			return genCityData4Name(names);
		} else if (data.name.equals("株洲")) {
			names = r.getStringArray(R.array.area_zhuzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("长沙")) {
			names = r.getStringArray(R.array.area_changsha);
			return genCityData4Name(names);
		} else if (data.name.equals("邵阳")) {
			names = r.getStringArray(R.array.area_shaoyang);
			return genCityData4Name(names);
		} else if (data.name.equals("湖南")) {
			names = r.getStringArray(R.array.area_shaoyang);
			return genCityData4Name(names);
		} else if (data.name.equals("南阳")) {
			// The branches below handle another group of city literals; as elsewhere, each reads
			// one area array and returns a new list of name-only nodes.
			names = r.getStringArray(R.array.area_nanyang);
			return genCityData4Name(names);
		} else if (data.name.equals("洛阳")) {
			names = r.getStringArray(R.array.area_luoyang);
			return genCityData4Name(names);
		} else if (data.name.equals("三门峡")) {
			names = r.getStringArray(R.array.area_sanmenxia);
			return genCityData4Name(names);
		} else if (data.name.equals("商丘")) {
			names = r.getStringArray(R.array.area_shangqiu);
			return genCityData4Name(names);
		} else if (data.name.equals("焦作")) {
			names = r.getStringArray(R.array.area_jiaozuo);
			return genCityData4Name(names);
		} else if (data.name.equals("开封")) {
			names = r.getStringArray(R.array.area_kaifeng);
			return genCityData4Name(names);
		} else if (data.name.equals("驻马店")) {
			names = r.getStringArray(R.array.area_zhumadian);
			return genCityData4Name(names);
		} else if (data.name.equals("濮阳")) {
			names = r.getStringArray(R.array.area_puyang);
			return genCityData4Name(names);
		} else if (data.name.equals("许昌")) {
			names = r.getStringArray(R.array.area_xuchang);
			return genCityData4Name(names);
		} else if (data.name.equals("安阳")) {
			names = r.getStringArray(R.array.area_anyang);
			return genCityData4Name(names);
		} else if (data.name.equals("信阳")) {
			names = r.getStringArray(R.array.area_xinyang);
			return genCityData4Name(names);
		} else if (data.name.equals("漯河")) {
			names = r.getStringArray(R.array.area_luohe);
			return genCityData4Name(names);
		} else if (data.name.equals("平顶山")) {
			names = r.getStringArray(R.array.area_pingdingshan);
			return genCityData4Name(names);
		} else if (data.name.equals("郑州")) {
			names = r.getStringArray(R.array.area_zhengzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("新乡")) {
			names = r.getStringArray(R.array.area_xinxiang);
			return genCityData4Name(names);
		} else if (data.name.equals("鹤壁")) {
			names = r.getStringArray(R.array.area_hebi);
			return genCityData4Name(names);
		} else if (data.name.equals("周口")) {
			names = r.getStringArray(R.array.area_zhoukou);
			return genCityData4Name(names);
		} else if (data.name.equals("毕节地")) {
			names = r.getStringArray(R.array.area_bijiedi);
			return genCityData4Name(names);
		} else if (data.name.equals("黔南")) {
			names = r.getStringArray(R.array.area_qianna);
			return genCityData4Name(names);
		} else if (data.name.equals("六盘水")) {
			names = r.getStringArray(R.array.area_liupanshui);
			return genCityData4Name(names);
		} else if (data.name.equals("黔东南")) {
			names = r.getStringArray(R.array.area_qiandongnan);
			return genCityData4Name(names);
		} else if (data.name.equals("贵阳")) {
			names = r.getStringArray(R.array.area_guiyang);
			return genCityData4Name(names);
		} else if (data.name.equals("遵义")) {
			names = r.getStringArray(R.array.area_zunyi);
			return genCityData4Name(names);
		} else if (data.name.equals("铜仁地")) {
			names = r.getStringArray(R.array.area_tongrendi);
			return genCityData4Name(names);
		} else if (data.name.equals("黔西南")) {
			names = r.getStringArray(R.array.area_qinxinan);
			return genCityData4Name(names);
		} else if (data.name.equals("安顺")) {
			names = r.getStringArray(R.array.area_anshun);
			return genCityData4Name(names);
		} else if (data.name.equals("南昌")) {
			names = r.getStringArray(R.array.area_nanchang);
			return genCityData4Name(names);
		} else if (data.name.equals("萍乡")) {
			names = r.getStringArray(R.array.area_pingxiang);
			return genCityData4Name(names);
		} else if (data.name.equals("景德镇")) {
			names = r.getStringArray(R.array.area_jingdezhen);
			return genCityData4Name(names);
		} else if (data.name.equals("吉安")) {
			names = r.getStringArray(R.array.area_jian);
			return genCityData4Name(names);
		} else if (data.name.equals("九江")) {
			names = r.getStringArray(R.array.area_jiujiang);
			return genCityData4Name(names);
		} else if (data.name.equals("新余")) {
			names = r.getStringArray(R.array.area_xinyu);
			return genCityData4Name(names);
		} else if (data.name.equals("鹰潭")) {
			names = r.getStringArray(R.array.area_yingtan);
			return genCityData4Name(names);
		} else if (data.name.equals("抚州")) {
			// The tone digit in area_fu3zhou keeps 抚州 apart from 福州, which reads area_fuzhou
			// earlier in the chain.
			names = r.getStringArray(R.array.area_fu3zhou);
			return genCityData4Name(names);
		} else if (data.name.equals("赣州")) {
			names = r.getStringArray(R.array.area_ganzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("上饶")) {
			names = r.getStringArray(R.array.area_shangrao);
			return genCityData4Name(names);
		} else if (data.name.equals("宜春")) {
			// Same tone-digit scheme: 宜春 reads area_yi1chun, separate from the area_yichun array
			// read for 伊春.
			names = r.getStringArray(R.array.area_yi1chun);
			return genCityData4Name(names);
		} else if (data.name.equals("贺州")) {
			names = r.getStringArray(R.array.area_hezhou);
			return genCityData4Name(names);
		} else if (data.name.equals("梧州")) {
			names = r.getStringArray(R.array.area_wuzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("河池")) {
			names = r.getStringArray(R.array.area_hechi);
			return genCityData4Name(names);
		} else if (data.name.equals("百色")) {
			names = r.getStringArray(R.array.area_baise);
			return genCityData4Name(names);
		} else if (data.name.equals("来宾")) {
			names = r.getStringArray(R.array.area_laibin);
			return genCityData4Name(names);
		} else if (data.name.equals("贵港")) {
			names = r.getStringArray(R.array.area_guigang);
			return genCityData4Name(names);
		} else if (data.name.equals("玉林")) {
			names = r.getStringArray(R.array.area_yulin);
			return genCityData4Name(names);
		} else if (data.name.equals("钦州")) {
			names = r.getStringArray(R.array.area_qinzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("北海")) {
			names = r.getStringArray(R.array.area_beihai);
			return genCityData4Name(names);
		} else if (data.name.equals("柳州")) {
			names = r.getStringArray(R.array.area_liuzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("桂林")) {
			names = r.getStringArray(R.array.area_guilin);
			return genCityData4Name(names);
		} else if (data.name.equals("南宁")) {
			names = r.getStringArray(R.array.area_nanning);
			return genCityData4Name(names);
		} else if (data.name.equals("防城港")) {
			names = r.getStringArray(R.array.area_fangchenggang);
			return genCityData4Name(names);
		} else if (data.name.equals("崇左")) {
			names = r.getStringArray(R.array.area_congzuo);
			return genCityData4Name(names);
		} else if (data.name.equals("临汾")) {
			names = r.getStringArray(R.array.area_linfen);
			return genCityData4Name(names);
		} else if (data.name.equals("晋中")) {
			names = r.getStringArray(R.array.area_jinzhong);
			return genCityData4Name(names);
		} else if (data.name.equals("朔州")) {
			names = r.getStringArray(R.array.area_shuozhou);
			return genCityData4Name(names);
		} else if (data.name.equals("运城")) {
			names = r.getStringArray(R.array.area_yuncheng);
			return genCityData4Name(names);
		} else if (data.name.equals("晋城")) {
			names = r.getStringArray(R.array.area_jincheng);
			return genCityData4Name(names);
		} else if (data.name.equals("阳泉")) {
			names = r.getStringArray(R.array.area_yangquan);
			return genCityData4Name(names);
		} else if (data.name.equals("大同")) {
			names = r.getStringArray(R.array.area_datong);
			return genCityData4Name(names);
		} else if (data.name.equals("长治")) {
			names = r.getStringArray(R.array.area_changzhi);
			return genCityData4Name(names);
		} else if (data.name.equals("太原")) {
			names = r.getStringArray(R.array.area_taiyuan);
			return genCityData4Name(names);
		} else if (data.name.equals("吕梁")) {
			names = r.getStringArray(R.array.area_lvliang);
			return genCityData4Name(names);
		} else if (data.name.equals("黄南")) {
			names = r.getStringArray(R.array.area_huangnan);
			return genCityData4Name(names);
		} else if (data.name.equals("海东地")) {
			names = r.getStringArray(R.array.area_haidongdi);
			return genCityData4Name(names);
		} else if (data.name.equals("果洛")) {
			names = r.getStringArray(R.array.area_guoluo);
			return genCityData4Name(names);
		} else if (data.name.equals("西宁")) {
			names = r.getStringArray(R.array.area_xining);
			return genCityData4Name(names);
		} else if (data.name.equals("海北")) {
			names = r.getStringArray(R.array.area_haibei);
			return genCityData4Name(names);
		} else if (data.name.equals("玉树")) {
			names = r.getStringArray(R.array.area_yushu);
			return genCityData4Name(names);
		} else if (data.name.equals("海南")) {
			// "海南" is matched here by the city literal alone, independent of the R.string.hainan
			// comparison used for provinces. Any city entry spelled "海南", under whatever province,
			// gets area_hainan.
			names = r.getStringArray(R.array.area_hainan);
			return genCityData4Name(names);
		} else if (data.name.equals("海西")) {
			names = r.getStringArray(R.array.area_haixi);
			return genCityData4Name(names);
		} else if (data.name.equals("石嘴山")) {
			names = r.getStringArray(R.array.area_shizuishan);
			return genCityData4Name(names);
		} else if (data.name.equals("固原")) {
			names = r.getStringArray(R.array.area_guyuan);
			return genCityData4Name(names);
		} else if (data.name.equals("中卫")) {
			names = r.getStringArray(R.array.area_zhongwei);
			return genCityData4Name(names);
		} else if (data.name.equals("银川")) {
			names = r.getStringArray(R.array.area_yinchuan);
			return genCityData4Name(names);
		} else if (data.name.equals("吴忠")) {
			names = r.getStringArray(R.array.area_wuzhong);
			return genCityData4Name(names);
		} else if (data.name.equals("兰州")) {
			names = r.getStringArray(R.array.area_lanzhou);
			return genCityData4Name(names);
		} else if (data.name.equals("金昌")) {
			names = r.getStringArray(R.array.area_jinchang);
			return genCityData4Name(names);
		} else if (data.name.equals("甘南藏族")) {
			names = r.getStringArray(R.array.area_gannanzangzu);
			return genCityData4Name(names);
		} else if (data.name.equals("平凉")) {
			names = r.getStringArray(R.array.area_pingliang);
			return genCityData4Name(names);
		} else if (data.name.equals("天水")) {
			names = r.getStringArray(R.array.area_tianshui);
			return genCityData4Name(names);
		} else if (data.name.equals("白银")) {
			names = r.getStringArray(R.array.area_baiyin);
			return genCityData4Name(names);
		} else if (data.name.equals("武威")) {
			names = r.getStringArray(R.array.area_wuwei);
			return genCityData4Name(names);
		} else if (data.name.equals("张掖")) {
			names = r.getStringArray(R.array.area_zhangye);
			return genCityData4Name(names);
		} else if (data.name.equals("庆阳")) {
			names = r.getStringArray(R.array.area_qingyang);
			return genCityData4Name(names);
		} else if (data.name.equals("定西")) {
			names = r.getStringArray(R.array.area_dingxi);
			return genCityData4Name(names);
		} else if (data.name.equals("临夏回族")) {
			// The literal includes the full text "临夏回族", so only an entry spelled exactly this way
			// in the city array matches.
			names = r.getStringArray(R.array.area_linxiahuizu);
			return genCityData4Name(names);
		} else if (data.name.equals("酒泉")) {
			names = r.getStringArray(R.array.area_jiuquan);
			return genCityData4Name(names);
		} else if (data.name.equals("陇南")) {
			names = r.getStringArray(R.array.area_longnan);
			return genCityData4Name(names);
		} else if (data.name.equals("阿里地")) {
			// This group of literals ends in "地", so matching city entries must include it;
			// dropping it gives the empty-list fallback instead of an error.
			names = r.getStringArray(R.array.area_alidi);
			return genCityData4Name(names);
		} else if (data.name.equals("拉萨")) {
			names = r.getStringArray(R.array.area_lasa);
			return genCityData4Name(names);
		} else if (data.name.equals("山南地")) {
			names = r.getStringArray(R.array.area_shannandi);
			return genCityData4Name(names);
		} else if (data.name.equals("日喀则地")) {
			names = r.getStringArray(R.array.area_rikazedi);
			return genCityData4Name(names);
		} else if (data.name.equals("那曲地")) {
			names = r.getStringArray(R.array.area_naqudi);
			return genCityData4Name(names);
		} else if (data.name.equals("昌都地")) {
			names = r.getStringArray(R.array.area_changdudi);
			return genCityData4Name(names);
		} else if (data.name.equals("林芝地")) {
			names = r.getStringArray(R.array.area_linzhidi);
			return genCityData4Name(names);
		} else if (data.name.equals("巴彦淖尔")) {
			names = r.getStringArray(R.array.area_bayanzhuoer);
			return genCityData4Name(names);
		} else if (data.name.equals("锡林郭勒盟")) {
			// The literal keeps "盟" as part of the name, as do "兴安盟" and "阿拉善盟" below, so the city
			// array entries must include it as well.
			names = r.getStringArray(R.array.area_xilinguolemeng);
			return genCityData4Name(names);
		} else if (data.name.equals("兴安盟")) {
			names = r.getStringArray(R.array.area_xinganmeng);
			return genCityData4Name(names);
		} else if (data.name.equals("乌兰察布")) {
			names = r.getStringArray(R.array.area_wulanchabu);
			return genCityData4Name(names);
		} else if (data.name.equals("鄂尔多斯")) {
			names = r.getStringArray(R.array.area_eerduosi);
			return genCityData4Name(names);
		} else if (data.name.equals("乌海")) {
			names = r.getStringArray(R.array.area_wuhai);
			return genCityData4Name(names);
		} else if (data.name.equals("包头")) {
			names = r.getStringArray(R.array.area_baotou);
			return genCityData4Name(names);
		} else if (data.name.equals("呼和浩特")) {
			names = r.getStringArray(R.array.area_huhehaote);
			return genCityData4Name(names);
		} else if (data.name.equals("呼伦贝尔")) {
			names = r.getStringArray(R.array.area_hulunbeier);
			return genCityData4Name(names);
		} else if (data.name.equals("通辽")) {
			names = r.getStringArray(R.array.area_tongliao);
			return genCityData4Name(names);
		} else if (data.name.equals("阿拉善盟")) {
			names = r.getStringArray(R.array.area_alashanmeng);
			return genCityData4Name(names);
		} else if (data.name.equals("赤峰")) {
			names = r.getStringArray(R.array.area_chifeng);
			return genCityData4Name(names);
		} else if (data.name.equals("伊犁")) {
			// The literals from here to the end of the chain are matched only after every earlier
			// literal has failed, so they have the highest lookup cost, although the result is the
			// same as for any other branch.
			names = r.getStringArray(R.array.area_yili);
			return genCityData4Name(names);
		} else if (data.name.equals("克拉玛依")) {
			names = r.getStringArray(R.array.area_kelamayi);
			return genCityData4Name(names);
		} else if (data.name.equals("哈密地")) {
			names = r.getStringArray(R.array.area_hamidi);
			return genCityData4Name(names);
		} else if (data.name.equals("吐鲁番地")) {
			names = r.getStringArray(R.array.area_tulufandi);
			return genCityData4Name(names);
		} else if (data.name.equals("阿勒泰地")) {
			names = r.getStringArray(R.array.area_alataidi);
			return genCityData4Name(names);
		} else if (data.name.equals("乌鲁木齐")) {
			names = r.getStringArray(R.array.area_wulumuqi);
			return genCityData4Name(names);
		} else if (data.name.equals("塔城地")) {
			names = r.getStringArray(R.array.area_tachengchi);
			return genCityData4Name(names);
		} else if (data.name.equals("昌吉")) {
			names = r.getStringArray(R.array.area_changqi);
			return genCityData4Name(names);
		} else if (data.name.equals("克孜勒")) {
			names = r.getStringArray(R.array.area_kemule);
			return genCityData4Name(names);
		} else if (data.name.equals("阿克苏地")) {
			names = r.getStringArray(R.array.area_akesudi);
			return genCityData4Name(names);
		} else if (data.name.equals("巴音郭楞")) {
			names = r.getStringArray(R.array.area_bayinguole);
			return genCityData4Name(names);
		} else if (data.name.equals("和田地")) {
			names = r.getStringArray(R.array.area_hetiandi);
			return genCityData4Name(names);
		} else if (data.name.equals("博尔塔拉")) {
			names = r.getStringArray(R.array.area_boertala);
			return genCityData4Name(names);
		} else if (data.name.equals("喀什地")) {
			names = r.getStringArray(R.array.area_kashidi);
			return genCityData4Name(names);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Shared builder for both lookup levels. It turns a string array into new CityData nodes with
	 * only name set and area left untouched. A two-entry array gives a two-node list in the same
	 * order.
	 */
	private List<CityData> genCityData4Name(String[] names) {
		List<CityData> citys = new ArrayList<CityData>();
		// A null array gives a new, changeable empty list instead of null, and an empty array
		// gives the same result.
		if (names != null) {
			CityData data;
			for (String name : names) {
				// A new node is made for each entry, so duplicate names in the array give separate
				// nodes with equal names rather than one shared node.
				data = new CityData();
				data.name = name;
				citys.add(data);
			}
		}
		// The list is always a new ArrayList owned by the caller, so changing it does not affect
		// later lookups, which read the resources again.
		return citys;
	}
}
