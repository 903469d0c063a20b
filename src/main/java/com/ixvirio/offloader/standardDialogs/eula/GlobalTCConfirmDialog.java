/*
 * Builds and shows a confirmation dialog whose custom layout has four clickable views. "Read
 * terms" opens the terms activity and closes this dialog. "Maybe later" declines and finishes the
 * host activity. "Maybe now" accepts. The close icon reloads the initial EULA page. Each label is
 * styled with spans. display must be called first, because it stores the activity that readTerms
 * and finishActivity use. It ends by passing this dialog and the activity to
 * HotspotEulaActions.doStart.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.Hotspot;
import com.ixvirio.hotspot.HotspotAlertDialog;
import com.ixvirio.hotspot.actions.HotspotEulaActions;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.offloader.R;

/**
 * Dialog to confirm that the user really means to decline the EULA.
 * 
 *
 */
public class GlobalTCConfirmDialog implements HotspotAlertDialog, HotspotEulaResponses
{
  private static final String TAG = "GlobalTCConfirmDialog";
  /**
   * Holds the activity given to display. It is null until display runs, and readTerms and
   * finishActivity dereference it.
   */
  private Activity ctx;

  /**
   * Holds the live AlertDialog. It is null before display and again after dismissAlert.
   */
  AlertDialog          mConfirmAlert     = null;

  @Override
  public void display(final Activity ctx)
  {
    this.ctx = ctx;
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setIcon(R.drawable.easywifi);
    builder.setTitle(ctx.getResources().getString(R.string.global_tc_app_name));
    LayoutInflater li = (LayoutInflater) ctx.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE );
    View v = li.inflate( R.layout.tc_confirm_dialog, null );

    TextView tvReadTerms = (TextView) v.findViewById( R.id.tc_read_terms_msg );
    String TermsUnderline = ctx.getResources().getString(R.string.tnc_read_terms_msg);        
    SpannableString ss1 = new SpannableString(TermsUnderline);
    // Underlines the whole message so it reads as a link.
    ss1.setSpan( new UnderlineSpan(), 0, TermsUnderline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    tvReadTerms.setText(ss1);
    tvReadTerms.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick (View v)
      {
        // The terms activity is started before this dialog is dismissed.
        readTerms();
        dismissAlert();
      }
    } );

    TextView tvMaybeLater = (TextView) v.findViewById( R.id.tc_maybe_later );
    String maybeLater = ctx.getResources().getString(R.string.global_tc_maybe_later_title);
    // The text is title, newline, then body. The three spans below cover only the title: with a
    // 5-character title, characters 0 to 4 are bold, 1.5 times larger and coloured, and the body
    // stays plain.
    SpannableString ss2 = new SpannableString(maybeLater + "\n" +
        ctx.getResources().getString(R.string.global_tc_maybe_later_text));
    StyleSpan boldSpan1 = new StyleSpan(Typeface.BOLD);
    ss2.setSpan(boldSpan1, 0,maybeLater.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    ss2.setSpan(new RelativeSizeSpan(1.5f), 0,maybeLater.length(),0);
    ss2.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.maybe_now_later_color)), 0,maybeLater.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    tvMaybeLater.setText(ss2);
    tvMaybeLater.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The decline is recorded first, then finishActivity closes the dialog and the host
        // activity.
        HotspotEulaActions.getInstance().doDeclineTerms();
        finishActivity();
      }
    } );

    TextView tvMaybeNow = (TextView) v.findViewById( R.id.tc_maybe_now );
    String maybeNow = ctx.getResources().getString(R.string.global_tc_maybe_now_title);
    String wholeStr =  maybeNow + "\n" + ctx.getResources().getString(R.string.global_tc_maybe_now_text);
    SpannableString ss3 = new SpannableString(wholeStr);
    StyleSpan boldSpan2 = new StyleSpan(Typeface.BOLD);
    ss3.setSpan(boldSpan2, 0,maybeNow.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    ss3.setSpan(new RelativeSizeSpan(1.5f), 0,maybeNow.length(),0);
    ss3.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.maybe_now_later_color)), 0,maybeNow.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // The underline starts right after the newline, at the title length plus 1. With a 5-character
    // title, the title is indices 0 to 4, the newline is 5, and the body from 6 onward is
    // underlined.
    ss3.setSpan(new UnderlineSpan(), (maybeNow+"\n").length(), wholeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    tvMaybeNow.setText(ss3);
    tvMaybeNow.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // This only reports acceptance; the dialog itself is not dismissed here.
        HotspotEulaActions.getInstance().doAcceptTerms();
      }
    } );

    ImageView closeDialog = (ImageView) v.findViewById(R.id.tc_confirm_close);
    closeDialog.setOnClickListener( new View.OnClickListener()
    {          
      @Override
      public void onClick(View v)
      {
        Hotspot.hotspotLog(TAG, "closeDialog - back to initial screen ");
        // This reloads the first EULA page and leaves this dialog showing.
        HotspotEulaActions.getInstance().doReloadInitialPage();
      }
    } );

    builder.setView(v);
    mConfirmAlert = builder.create();
    mConfirmAlert.show();
    // doStart runs only after the dialog is shown.
    HotspotEulaActions.getInstance().doStart(ctx, this);
  }

  private void readTerms()
  {
    Intent i = new Intent();
    // The class name comes from a string resource and is resolved in this app's package. No intent
    // flags are added, unlike GlobalTCTwoStepsDialog.
    i.setClassName(ctx.getPackageName(), ctx.getResources().getString(R.string.eula_accept_terms_activity));
    ctx.startActivity(i);

  }

  @Override
  public AlertDialog getAlert()
  {
    return mConfirmAlert;
  }

  @Override
  public void dismissAlert()
  {
    try
    {
      // The null check makes repeated calls harmless. An IllegalArgumentException from dismiss is
      // ignored, and the field is cleared either way.
      if (mConfirmAlert != null)
      {
        mConfirmAlert.dismiss();
      }
    }
    catch (IllegalArgumentException e)
    {
    }
    mConfirmAlert = null;
  }

  @Override
  public AlertDialog setAlert(AlertDialog dialog)
  {
    // This replaces the stored dialog without dismissing the previous one.
    mConfirmAlert = dialog;
    return mConfirmAlert;
  }

  @Override
  public void closeAllDialogs()
  {
    dismissAlert();
  }

  @Override
  public void finishActivity()
  {
    // Does nothing if the activity is already finishing. Otherwise it dismisses the dialog,
    // leaving the field set, and finishes the host activity.
    if (!ctx.isFinishing())
    {
      if (mConfirmAlert != null)
      {
        mConfirmAlert.dismiss();
      }
      ctx.finish();
    }
  }

}
