package io.dcloud.common.core;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

/*
 * Stand-in for the web-app runtime (not part of this project): its feature manager. It makes each
 * feature of its table the first time a page calls it (hands it this manager, starts it) and runs
 * the page's calls on it. As the app manager, it answers event 20 (open an app: did the runtime
 * open it itself?) with false: it opens none, so the caller starts the launcher.
 */
public class FeatureMgr extends AbsMgr {
	private static final HashMap<String, String> FEATURES = new HashMap<String, String>();
	static {
		FEATURES.put("streamapp", "io.dcloud.appstream.js.StreamAppFeatureImpl");
		FEATURES.put("audio", "io.dcloud.feature.audio.AudioRecorderFeature");
	}

	private final Context context;
	private final HashMap<String, StandardFeature> features = new HashMap<String, StandardFeature>();

	public FeatureMgr(Context context) {
		this.context = context;
	}

	@Override
	public Object processEvent(MgrType type, int event, Object args) {
		if (type == MgrType.AppMgr && event == 20) {
			return false;
		}
		return null;
	}

	/** A page's call of the named feature's action; answers what the action returns. */
	public Object call(IWebview page, String name, String action, JSONArray args) throws Exception {
		StandardFeature feature = features.get(name);
		if (feature == null) {
			feature = (StandardFeature) Class.forName(FEATURES.get(name)).newInstance();
			feature.init(this);
			feature.onStart(context, null, null);
			features.put(name, feature);
		}
		return feature.execute(page, action, args);
	}
}
