package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.forum.ForumProfileSettingsFragment;

/**
 * The settings of one forum module (ARG_MODULE_ID), such as the signature added to posts there.
 */
public class ForumSettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			// A framework preference fragment, so the framework fragment manager hosts it.
			ForumProfileSettingsFragment fragment = new ForumProfileSettingsFragment();
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
