/*
 * Converts drawings between three forms: the JSON text described below, rows saved in the
 * database, and PaoModel boxes in screen pixels. Part offsets are scaled to a 1920 px height and
 * the pop box to fractions of width and height, so copyPop2pao lays a moved drawing out anew on
 * any screen. For the write pop, the text sits in the JSON's text field but in PaoModel's id.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.List;

import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.CopyPop;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawing as JSON text: {"style":0|1, "hue":h, "data":[{"type","subId","offset"}...],
 * "pop":{"id","type","text","degrees","convert","left","top","width","height"}}; offsets are
 * pixels of a 1920 px high screen, the pop box is in fractions of the screen.
 */
public class ImportUtil {
	private static final float REF_HEIGHT = 1920.0F;

	/* null for empty or malformed text */
	public static CopyModel json2cModel(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject jo = new JSONObject(json);
			CopyModel cm = new CopyModel();
			cm.style = jo.optInt("style");
			cm.hue = jo.optInt("hue");
			// data is required: a missing or non-array data throws and the whole result is null,
			// while every other key falls back to 0, "" or false.
			JSONArray data = jo.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				CopyItem ci = new CopyItem();
				ci.type = o.optString("type");
				// isNull is checked first because optString turns a JSON null into the text
				// "null"; a missing key also gives null.
				ci.subId = o.isNull("subId") ? null : o.optString("subId");
				ci.offset = (float) o.optDouble("offset", 0);
				cm.data.add(ci);
			}
			JSONObject p = jo.optJSONObject("pop");
			if (p != null) {
				CopyPop cp = new CopyPop();
				cp.id = p.isNull("id") ? null : p.optString("id");
				cp.type = p.optString("type");
				cp.text = p.isNull("text") ? null : p.optString("text");
				cp.degrees = (float) p.optDouble("degrees", 0);
				cp.convert = p.optBoolean("convert");
				cp.left = (float) p.optDouble("left", 0);
				cp.top = (float) p.optDouble("top", 0);
				cp.width = (float) p.optDouble("width", 0);
				cp.height = (float) p.optDouble("height", 0);
				cm.pModel = cp;
			}
			return cm;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String cModel2json(CopyModel cm) {
		if (cm == null) {
			return null;
		}
		try {
			JSONObject jo = new JSONObject();
			jo.put("style", cm.style);
			jo.put("hue", cm.hue);
			JSONArray data = new JSONArray();
			for (CopyItem ci : cm.data) {
				// A null subId makes put drop the key, which json2cModel reads back as null.
				data.put(new JSONObject().put("type", ci.type).put("subId", ci.subId)
						.put("offset", (double) ci.offset));
			}
			jo.put("data", data);
			CopyPop cp = cm.pModel;
			if (cp != null) {
				// put rejects NaN and infinite numbers, so a pop built with a zero screen size
				// makes the whole result null.
				jo.put("pop", new JSONObject().put("id", cp.id).put("type", cp.type).put("text", cp.text)
						.put("degrees", (double) cp.degrees).put("convert", cp.convert)
						.put("left", (double) cp.left).put("top", (double) cp.top)
						.put("width", (double) cp.width).put("height", (double) cp.height));
			}
			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/* saved rows (offsets in pixels of a screen h high) to a model; the hand row carries the hue */
	public static CopyModel history2cModel(List<WelvilixDBMgr.ItemBean> items, String style, float h) {
		CopyModel cm = new CopyModel();
		cm.style = DrawResourceMgr.RES_STYLE_JXD.equals(style) ? 1 : 0;
		for (WelvilixDBMgr.ItemBean ib : items) {
			CopyItem ci = new CopyItem();
			ci.type = ib.type;
			ci.subId = ib.id;
			// Rescales to the 1920 px reference: an offset of 540 on a 1080 px high screen becomes
			// 540 * 1920 / 1080 = 960.
			ci.offset = ib.offset * REF_HEIGHT / h;
			cm.data.add(ci);
			// With several hand rows the last one's colour wins; with none, hue keeps CopyModel's
			// initial value.
			if (DrawItemType.HAND.getTypeName().equals(ib.type)) {
				cm.hue = ib.color;
			}
		}
		return cm;
	}

	public static CopyPop pao2copyPop(PaoModel pao, float w, float h) {
		CopyPop cp = new CopyPop();
		boolean write = DrawItemType.WRITE.getTypeName().equals(pao.type);
		// A write pop keeps its text in pao.id, so it moves to text and id stays null.
		cp.id = write ? null : pao.id;
		cp.text = write ? pao.id : null;
		cp.type = pao.type;
		try {
			cp.degrees = Float.parseFloat(pao.degrees);
		} catch (Exception e) {
			cp.degrees = 0;
		}
		cp.convert = pao.convert;
		// Fractions of w and h: left 270 on a 1080 px wide screen becomes 0.25.
		cp.left = pao.left / w;
		cp.top = pao.top / h;
		cp.width = pao.width / w;
		cp.height = pao.height / h;
		return cp;
	}

	/* the pop box on this screen */
	public static PaoModel copyPop2pao(CopyPop cp, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		PaoModel pao = new PaoModel();
		pao.id = DrawItemType.WRITE.getTypeName().equals(cp.type) ? cp.text : cp.id;
		pao.type = cp.type;
		pao.degrees = String.valueOf(cp.degrees);
		pao.convert = cp.convert;
		pao.left = (int) (cp.left * w);
		pao.top = (int) (cp.top * h);
		pao.width = (int) (cp.width * w);
		pao.height = (int) (cp.height * h);
		// right and bottom are the margins left over, e.g. w 1080, left 270 and width 540 give
		// right 270.
		pao.right = w - pao.left - pao.width;
		pao.bottom = h - pao.top - pao.height;
		return pao;
	}
}
