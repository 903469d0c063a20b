package com.ixvirio.offloader;

import android.content.Context;
import android.content.res.Resources;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Registers the app's resources with the resource provider under the names the hotspot engine and
 * the shared screens look up through ResourceHelper, then saves them so that they resolve before
 * the next registration (for example when the service starts at boot).
 *
 * Resource ids, texts and the values that are also read through R overwrite what is there, so
 * they always match this build and language. Settings and screen class names read only through
 * the provider are registered if absent, so that a value registered before (by another part of
 * the app, or saved from an earlier run) wins.
 */
public class HotspotResources {
	private static final String TAG = "HotspotResources";

	/** Registered under their own resource name. */
	private static final int[] IDS = {
			R.layout.eula, R.id.eula_webview, R.id.eula_accept, R.id.eula_decline, R.id.eula_bottom,
			R.layout.tc_dialog, R.id.tc_ssid_msg, R.id.tc_accept_msg, R.id.tc_read_terms_msg,
			R.layout.hotspot_showpassword_dialog, R.id.hotspot_etEnterPassword,
			R.id.hotspot_cbShowPwd, R.id.hotspot_password_entry_button,
			R.xml.hotspot_menu, R.xml.venue_message_menu,
			R.drawable.easywifi, R.drawable.status_alert, R.drawable.status_online,
			R.drawable.status_offline, R.drawable.status_full_moon, R.drawable.status_anim_updating,
			R.drawable.status_broken_target, R.drawable.terms_icon, R.drawable.post_login_icon,
			R.drawable.safetynet_notification };

	private static final int[] STRINGS = {
			R.string.app_name, R.string.accept, R.string.decline, R.string.yes, R.string.no,
			R.string.ok, R.string.cancel, R.string.connect, R.string.help, R.string.later,
			R.string.global_tc_app_name, R.string.global_tc_notify_text, R.string.global_tc_text,
			R.string.update_notify_text, R.string.uuid_copied_to_clipboard,
			R.string.status_unavailable, R.string.wifi_hotspot_personal_accounts_summary,
			R.string.sdcard_full_or_not_present, R.string.eval_wifi_text,
			R.string.eval_cellular_text, R.string.eval_best_text, R.string.wifi_logging_in,
			R.string.wifi_logged_in, R.string.wifi_logged_in_cvn_suffix,
			R.string.wifi_logged_in_non_cvn_suffix, R.string.wifi_logged_out,
			R.string.wifi_logout_failed, R.string.wifi_login_failed,
			R.string.wifi_login_failed_suffix_no_ssid, R.string.wifi_no_account,
			R.string.wifi_not_connected, R.string.wifi_available_check_notice,
			R.string.hotspot_tc_notification, R.string.wifi_available_here,
			R.string.home_wifi_found, R.string.do_you_have_wifi_password,
			R.string.please_enter_password, R.string.tap_to_connect_to, R.string.hotspot_too_short,
			R.string.hotspot_please_try_again, R.string.hotspot_please_make_entry,
			R.string.hotspot_password_must_be_8_chars, R.string.incorrect_password,
			R.string.wifi_disabled, R.string.cant_add_wifi_radio_disabled,
			R.string.rating_notification_title, R.string.rating_notification_message,
			R.string.rating_dialog_title, R.string.rating_dialog_message,
			R.string.auto_signup_username_suffix, R.string.static_blacklisted_ssids,
			R.string.eval_system_title_wifi_disabled, R.string.eval_system_title_wifi_enabled,
			R.string.blackhole_notification_title, R.string.blackhole_notification_text,
			R.string.blackhole_ignore, R.string.blackhole_ignore_always, R.string.blackhole_disconnect,
			R.string.blackhole_notification_enabled_title, R.string.blackhole_clear_signin_title,
			// class names that are also read through R
			R.string.intro_sequence_activity_class, R.string.eula_accept_terms_activity };

	/** Screen class names read only through the provider. */
	private static final int[] CLASS_NAMES = {
			R.string.eula_accept_activity_class, R.string.global_eula_class,
			R.string.personal_accounts_activity_class, R.string.help_activity_class,
			R.string.home_network_activity_class };

	/** Settings read only through the provider. */
	private static final int[] BOOLEANS = {
			R.bool.auto_connect_default, R.bool.passive_mode_default,
			R.bool.use_adaptive_auto_connect_setting, R.bool.auto_signup,
			R.bool.require_phone_number, R.bool.store_personal_creds_locally,
			R.bool.scanner_behavior, R.bool.eula_notification_clearable,
			R.bool.hnd_no_response_available, R.bool.help_setting_visible };

	private static final int[] INTEGERS = { R.integer.msisdn, R.integer.eula_notify_frequency };

	public static void init(Context ctx) {
		Resources res = ctx.getResources();
		for (int id : IDS)
			ResourceHelper.insertId(ctx, res.getResourceEntryName(id), id);
		for (int id : STRINGS)
			ResourceHelper.insertString(ctx, res.getResourceEntryName(id), id);
		for (int id : CLASS_NAMES)
			ResourceHelper.insertStringIfAbsent(ctx, res.getResourceEntryName(id), id);
		for (int id : BOOLEANS)
			ResourceHelper.insertBooleanIfAbsent(ctx, res.getResourceEntryName(id), id);
		for (int id : INTEGERS)
			ResourceHelper.insertStringIfAbsent(ctx, res.getResourceEntryName(id), id,
					res.getInteger(id));

		// the notification view of the engine is the app's notification layout
		ResourceHelper.insertId(ctx, "hotspot_notification", R.layout.notification);
		ResourceHelper.insertId(ctx, "hotspot_notification_title", R.id.notification_title);
		ResourceHelper.insertId(ctx, "hotspot_notification_text", R.id.notification_text);
		ResourceHelper.insertId(ctx, "hotspot_notification_icon", R.id.notification_icon);

		// also read through R, so the provider must agree with it
		ResourceHelper.insertBoolean(ctx, "global_tc_required", R.bool.global_tc_required);
		ResourceHelper.insertBoolean(ctx, "hotspot_display_app_logo_in_title_all_platforms",
				R.bool.display_app_logo_in_title_all_platforms);

		ResourceHelper.saveIds(ctx);
		Hotspot.hotspotLog(TAG, "resources registered");
	}
}
