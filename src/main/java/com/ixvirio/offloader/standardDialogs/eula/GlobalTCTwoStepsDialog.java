/*
 * Shows the first terms dialog, which has a "read terms" link, an accept button and a decline
 * link, all styled with spans. Declining reports the decline and then opens a
 * GlobalTCConfirmDialog on the same activity. display stores the activity that readTerms and
 * finishActivity need, and finishes by passing this dialog to HotspotEulaActions.doStart.
 */
package com.ixvirio.offloader.standardDialogs.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvirio.hotspot.HotspotAlertDialog;
import com.ixvirio.hotspot.actions.HotspotEulaActions;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.offloader.R;

/**
 * Dialog offering to accept or decline the terms. Declining also uses a confirm
 * dialog to be sure the user actually means it.
 * 
 *
 */
public class GlobalTCTwoStepsDialog implements HotspotAlertDialog, HotspotEulaResponses
{
  /**
   * This is null before display. dismissAlert keeps the reference, so getAlert can still return a
   * dismissed dialog.
   */
  private AlertDialog   _alert;
  private static final String TAG = "GlobalTCTwoStepsDialog";
  private Activity ctx;

  @Override
  public void display (final Activity ctx)
  {
    this.ctx = ctx;
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setIcon(R.drawable.easywifi);
    builder.setTitle(ctx.getResources().getString(R.string.global_tc_app_name));
    LayoutInflater li = (LayoutInflater) ctx.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE );
    View v = li.inflate( R.layout.tc_dialog, null );

    TextView tvReadTerms = (TextView) v.findViewById( R.id.tc_read_terms_msg );
    String TermsUnderline = ctx.getResources().getString(R.string.tnc_read_terms_msg);        
    SpannableString ss1 = new SpannableString(TermsUnderline);
    ss1.setSpan( new UnderlineSpan(), 0, TermsUnderline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
    tvReadTerms.setText(ss1);
    tvReadTerms.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick (View v)
      {
        // Unlike in the confirm dialog, this dialog stays open while the terms are shown.
        readTerms();
      }
    } );

    Button btnAcceptTerms = (Button) v.findViewById( R.id.buttonTcAccept );
    String acceptBold = ctx.getResources().getString(R.string.global_tc_accept_title);     
    // Only the title before the newline is made bold and 1.5 times larger; the body after it keeps
    // the default style.
    SpannableString ss2 = new SpannableString(acceptBold+"\n"+ctx.getResources().getString(R.string.global_tc_accept_text));        
    StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
    ss2.setSpan(b, 0,acceptBold.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    ss2.setSpan(new RelativeSizeSpan(1.5f), 0,acceptBold.length(),0);
    btnAcceptTerms.setText(ss2);
    btnAcceptTerms.setOnClickListener( new View.OnClickListener()
    {                           
      @Override
      public void onClick (View v)
      {
        HotspotEulaActions.getInstance().doAcceptTerms();
      }
    } );
    TextView tvDeclineTerms = (TextView) v.findViewById( R.id.tc_decline_msg );
    String declineUnderline = ctx.getResources().getString(R.string.global_tc_decline_title);
    // Two spaces separate the title from the body, and only the title's characters, 0 up to its
    // length, are underlined.
    String restOfString = declineUnderline + "  " + ctx.getResources().getString(R.string.global_tc_decline_text);
    SpannableString ss3 = new SpannableString(restOfString);     
    ss3.setSpan(new UnderlineSpan(), 0,declineUnderline.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    tvDeclineTerms.setText(ss3);
    tvDeclineTerms.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The decline is recorded before the confirm dialog opens. This dialog is not dismissed
        // here, so both remain showing.
        HotspotEulaActions.getInstance().doDeclineTerms();
        GlobalTCConfirmDialog dialog = new GlobalTCConfirmDialog();
        dialog.display(ctx);
      }
    } );
    builder.setView(v);
    _alert = builder.create();
    _alert.show();
    HotspotEulaActions.getInstance().doStart(ctx, this);
  }

  private void readTerms()
  {
    Intent i = new Intent();
    i.setClassName(ctx.getPackageName(), ctx.getResources().getString(R.string.eula_accept_terms_activity));
    // NEW_TASK starts the activity in its own task. CLEAR_TOP removes activities above an existing
    // instance of it. EXCLUDE_FROM_RECENTS keeps it out of the recents list.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    ctx.startActivity(i);
  }

  @Override
  public AlertDialog getAlert()
  {
    return _alert;
  }

  @Override
  public AlertDialog setAlert(AlertDialog dialog)
  {
    _alert = dialog;
    return _alert;
  }

  @Override
  public void dismissAlert()
  {
    try
    {
      // An IllegalArgumentException from dismiss is ignored. Unlike in GlobalTCConfirmDialog, the
      // reference is kept afterwards.
      if (_alert != null)
      {
        _alert.dismiss();
      }
    }
    catch (IllegalArgumentException e)
    {
    }
  }

  @Override
  public void closeAllDialogs()
  {
    dismissAlert();
  }

  @Override
  public void finishActivity()
  {
    // Skips everything if the activity is already finishing. Otherwise it dismisses the dialog and
    // then finishes the activity.
    if (!ctx.isFinishing())
    {
      if (_alert != null)
      {
        _alert.dismiss();
      }
      ctx.finish();
    }
  }

}
