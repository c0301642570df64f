package com.quarinix.gpu_fluid_free;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Settings read from a raw XML preset: elements float, int and boolean, each with a name and a
 * value attribute. Int values may be written in hex, e.g. 0xFFFF0000 for opaque red.
 */
public class SettingsStore extends Settings {

	public void loadFromXml(Context context, int rawId) throws Exception {
		InputStream in = context.getResources().openRawResource(rawId);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getAttributeValue(null, "name");
				String value = parser.getAttributeValue(null, "value");
				switch (parser.getName()) {
				case "float":
					putFloat(name, Float.parseFloat(value));
					break;
				case "int":
					putInt(name, Long.decode(value).intValue());
					break;
				case "boolean":
					putBoolean(name, Boolean.parseBoolean(value));
					break;
				}
			}
		} finally {
			in.close();
		}
	}
}
