package com.landero.banking.simba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.inject.Injector;

import roboguice.inject.ContextScope;
import roboguice.inject.InjectorProvider;

/**
 * A {@link FragmentActivity} injected by RoboGuice the way roboguice's RoboActivity is: members
 * before onCreate, views after setContentView, the context scope entered while the activity runs.
 * RoboGuice events are not fired (nothing observes them).
 */
public class RoboFragmentActivity extends FragmentActivity implements InjectorProvider {
	protected ContextScope scope;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Injector injector = getInjector();
		scope = injector.getInstance(ContextScope.class);
		scope.enter(this);
		injector.injectMembers(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		scope.injectViews();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		scope.injectViews();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		scope.injectViews();
	}

	@Override
	protected void onRestart() {
		scope.enter(this);
		super.onRestart();
	}

	@Override
	protected void onStart() {
		scope.enter(this);
		super.onStart();
	}

	@Override
	protected void onResume() {
		scope.enter(this);
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		scope.enter(this);
	}

	@Override
	protected void onStop() {
		scope.exit(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// onStop left the scope already; entered again so exit finds this activity, as RoboActivity does
		scope.enter(this);
		scope.exit(this);
		scope.dispose(this);
		super.onDestroy();
	}

	@Override
	public Injector getInjector() {
		return ((InjectorProvider) getApplication()).getInjector();
	}
}
