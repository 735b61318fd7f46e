/*
 * Offers each back press to the registered blockers; the first whose blockBack returns true
 * consumes it, otherwise default handling runs. The HashSet ignores duplicates and gives no order.
 */
package com.valvator.applications.chronometer;

import android.support.v4.app.FragmentActivity;

import java.util.HashSet;
import java.util.Set;

public abstract class ActivityBase extends FragmentActivity {

	private final Set<BackBlockable> backKeyBlockers = new HashSet<>();

	@Override
	public void onBackPressed() {
		for (BackBlockable bb : backKeyBlockers) {
			if (bb.blockBack()) {
				return;
			}
		}
		super.onBackPressed();
	}

	public void addBackKeyBlocker(BackBlockable bl) {
		backKeyBlockers.add(bl);
	}

	public void removeBackKeyBlocker(BackBlockable bl) {
		backKeyBlockers.remove(bl);
	}
}
