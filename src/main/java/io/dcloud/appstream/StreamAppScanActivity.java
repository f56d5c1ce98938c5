package io.dcloud.appstream;

import android.os.Bundle;

import io.dcloud.RInformation;
import io.src.dcloud.adapter.DCloudBaseActivity;

public class StreamAppScanActivity extends DCloudBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RInformation.STREAMAPP_LIST_RC_LAYOUT);
	}
}
