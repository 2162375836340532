/*
 * Shares this game's solved and played totals with other apps as a one-row, one-column cursor
 * holding a JSON string. query opens the app's preferences file and keeps it in prefs. It then
 * checks that the URI path is the request action followed by a fixed token string. Only then does
 * prepareJsonString sum four win counters and four total counters through calculateGamesCount and
 * serialize an AppDashboardStatsData. Every other ContentProvider operation returns null or 0 and
 * touches no data.
 */
package com.quameto.android.hearts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

@Keep
public class AppDashboardStatsDataProvider extends ContentProvider {
	final String MAGIC_WORD_VALUE = "{9d393025-a0c2-4be8-85fa-9690f8f503ec}";
	final String ACTION_REQUEST_STATS = "com.quameto.android.intercom.request";
	SharedPreferences prefs;

	String[] prefsWin = {
			"statWin00",
			"statWin01",
			"statWin10",
			"statWin11"
	};

	String[] prefsTotal = {
			"statTotal00",
			"statTotal01",
			"statTotal10",
			"statTotal11"
	};


	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
	{
		Context context = getContext();
		if (context == null)
			return null;

		String name = "com.quameto.android.hearts_preferences";
		// Stored in a field because calculateGamesCount reads prefs, so it must be set before
		// prepareJsonString runs; mode 0 is private mode.
		prefs = context.getSharedPreferences(name, 0);
		if (prefs == null)
			return null;

		// Needs at least two path segments: the action first, then the token.
		String action = uri.getPathSegments().get(0);
		if (ACTION_REQUEST_STATS.equals(action) && MAGIC_WORD_VALUE.equals(uri.getPathSegments().get(1))) {

			MatrixCursor cursor = new MatrixCursor(new String[] { action });
			cursor.newRow().add(prepareJsonString());
			return cursor;
		}

		return null;
	}

	/**
	 * Sums the int stored under each key, counting a missing key as 0; with fixWin each positive
	 * value is first lowered by one, so totals {3, 0, 1, 5} give 2 + 0 + 0 + 4 = 6.
	 */
	private int calculateGamesCount(String[] keys, boolean fixWin) {
		int sResult = 0;
		int cVal;
		for (String s : keys) {
			cVal = prefs.getInt(s, 0);
			if (fixWin) {
				if (cVal > 0) {
					cVal--;
				}
			}
			sResult += cVal;
		}

		return sResult;
	}

	@SuppressWarnings("ConstantConditions")
	private String prepareJsonString() {
		Gson gson = new Gson();
		AppDashboardStatsData data = new AppDashboardStatsData();


		int winGame;
		int totalGame;

		winGame = calculateGamesCount(prefsWin, false);
		totalGame = calculateGamesCount(prefsTotal, true);
		// Keeps played from falling below solved: 5 wins against an adjusted total of 4 reports 5
		// played.
		totalGame = Math.max(totalGame, winGame);

		data.totalPlayed = totalGame;
		data.totalSolved = winGame;

		return gson.toJson(data);
	}


	@Override
	public boolean onCreate() {
		return true;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		return null;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public int delete(@NonNull Uri avalues, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		return 0;
	}
}
