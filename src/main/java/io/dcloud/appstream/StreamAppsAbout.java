package io.dcloud.appstream;

import io.src.dcloud.adapter.DCloudBaseActivity;

public class StreamAppsAbout extends DCloudBaseActivity {
}
