/*
 * Static helpers that each turn a JSON array string from the server into a list of one entity
 * type, reading fixed keys from every element. All eight share one pattern: elements are converted
 * in order and appended. A JSONException (bad array text, a missing key, or a value of the wrong
 * type) is printed and stops the loop, so the caller gets only the elements parsed before the
 * failure, or an empty list.
 */
package com.dm.xiaoyuan666.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequesJson {
	/**
	 * Keys "img" and "depict" map straight to the setters; an empty array yields an empty list.
	 */
	public static ArrayList<DetailDepict> depictPrase(String json) {
		ArrayList<DetailDepict> detailList = new ArrayList<DetailDepict>();
		try {
			JSONArray tmp_array = new JSONArray(json);
			for (int j = 0; j < tmp_array.length(); j++) {
				JSONObject object = tmp_array.getJSONObject(j);
				DetailDepict depict = new DetailDepict();
				depict.setImg(object.getString("img"));
				depict.setDepict(object.getString("depict"));
				detailList.add(depict);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return detailList;
	}

	/**
	 * grade is read as a double and narrowed to float; the other four fields, including
	 * commentNum, stay strings.
	 */
	public static ArrayList<DetailRecommend> recommendPrase(String json) {
		ArrayList<DetailRecommend> recommendlList = new ArrayList<DetailRecommend>();
		try {
			JSONArray tmp_array = new JSONArray(json);
			for (int j = 0; j < tmp_array.length(); j++) {
				JSONObject object = tmp_array.getJSONObject(j);
				DetailRecommend recommend = new DetailRecommend();
				recommend.setCommentNum(object.getString("commentNum"));
				recommend.setGrade((float) object.getDouble("grade"));
				recommend.setId(object.getString("id"));
				recommend.setProductName(object.getString("productName"));
				recommend.setThumbUrl(object.getString("thumbUrl"));
				recommendlList.add(recommend);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return recommendlList;
	}

	/**
	 * The user name key is "userName" and the text key is "centent"; both must match the server
	 * exactly or parsing stops at that element. grade is read with getLong here, so it is a whole
	 * number, unlike the float grade in recommendPrase.
	 */
	public static ArrayList<DetailComment> commentPrase(String json) {
		ArrayList<DetailComment> commentlList = new ArrayList<DetailComment>();
		try {
			JSONArray tmp_array = new JSONArray(json);
			for (int j = 0; j < tmp_array.length(); j++) {
				JSONObject object = tmp_array.getJSONObject(j);
				DetailComment comment = new DetailComment();
				comment.setId(object.getString("id"));
				comment.setIcon(object.getString("icon"));
				comment.setTime(object.getString("time"));
				comment.setUserIcon(object.getString("userIcon"));
				comment.setUsername(object.getString("userName"));
				comment.setCentent(object.getString("centent"));
				comment.setReplyContent(object.getString("replyContent"));
				comment.setGrade(object.getLong("grade"));
				commentlList.add(comment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return commentlList;
	}

	/**
	 * 访问量
	 */
	public static ArrayList<VisitorCount> countPrase(String json) {
		ArrayList<VisitorCount> countList = new ArrayList<VisitorCount>();
		try {
			JSONArray tmp_array = new JSONArray(json);
			for (int j = 0; j < tmp_array.length(); j++) {
				JSONObject object = tmp_array.getJSONObject(j);
				VisitorCount count = new VisitorCount();
				count.setTime(object.getString("time"));
				// getLong also accepts a numeric string, and a fractional number keeps only its
				// whole part.
				count.setVisitor_count(object.getLong("visitor_count"));
				countList.add(count);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return countList;
	}

	/**
	 * 浏览量
	 */
	public static ArrayList<Pv> pvPrase(String json) {
		ArrayList<Pv> pvs = new ArrayList<Pv>();
		try {
			JSONArray tmp_array = new JSONArray(json);
			for (int j = 0; j < tmp_array.length(); j++) {
				JSONObject object = tmp_array.getJSONObject(j);
				Pv pv = new Pv();
				pv.setTime(object.getString("time"));
				// Same shape as countPrase, with the key "pv" in place of "visitor_count".
				pv.setPv(object.getLong("pv"));
				pvs.add(pv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return pvs;
	}

	/**
	 * 支付列表
	 */
	public static ArrayList<OrderPay> orderPrase(String json) {
		ArrayList<OrderPay> orderPays = new ArrayList<OrderPay>();
		try {
			JSONArray tmp_array = new JSONArray(json);
			for (int j = 0; j < tmp_array.length(); j++) {
				JSONObject object = tmp_array.getJSONObject(j);
				OrderPay orderPay = new OrderPay();
				orderPay.setTime(object.getString("time"));
				// Same shape as countPrase, with the key "payNum".
				orderPay.setPayNum(object.getLong("payNum"));
				orderPays.add(orderPay);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return orderPays;
	}

	/**
	 * 交易列表
	 */
	public static ArrayList<Receipt> receiptPrase(String json) {
		ArrayList<Receipt> receipts = new ArrayList<Receipt>();
		try {
			JSONArray tmp_array = new JSONArray(json);
			for (int j = 0; j < tmp_array.length(); j++) {
				JSONObject object = tmp_array.getJSONObject(j);
				Receipt receipt = new Receipt();
				receipt.setTime(object.getString("time"));
				// Same shape as countPrase, with the key "receiptNum".
				receipt.setReceiptNum(object.getLong("receiptNum"));
				receipts.add(receipt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return receipts;
	}

	public static ArrayList<Sales> salePrase(String json) {
		ArrayList<Sales> sales = new ArrayList<Sales>();
		try {
			JSONArray tmp_array = new JSONArray(json);
			for (int j = 0; j < tmp_array.length(); j++) {
				JSONObject object = tmp_array.getJSONObject(j);
				Sales sale = new Sales();
				// The server key "id" fills productId, and count stays a string, so no numeric
				// check happens here.
				sale.setProductId(object.getString("id"));
				sale.setImg(object.getString("img"));
				sale.setProductName(object.getString("productName"));
				sale.setCount(object.getString("count"));
				sales.add(sale);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sales;
	}

}
