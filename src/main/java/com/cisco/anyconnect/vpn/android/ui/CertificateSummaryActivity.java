/*
 * Shows a VPN certificate, received as a parcelable extra, as rows of label and value. The rows
 * are grouped into subject, issuer, validity, fingerprint, key usage and extended key usage
 * sections, and the screen can optionally let the user accept the certificate for import. onCreate
 * checks the intent, sets the layout and calls populateViews, whose section builders each make a
 * list of label/value pairs that populateContainerInfo turns into rows. Each row opens a detail
 * popup on tap and a copy menu on long press. onCreateContextMenu stores the row text in
 * mTextToCopy before onContextItemSelected puts it on the clipboard, so those two calls depend on
 * that order.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.android.nchs.support.X509KeyUsage;
import com.cisco.anyconnect.common.X509CertificateDNMapping;
import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.helpers.CertConfirmReasons;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class CertificateSummaryActivity extends ACActivity {
	private static final String ENTITY_NAME = "CertificateSummaryActivity";
	/**
	 * Item id given to the copy entry in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_COPY_TEXT_ID = 0;
	
	private VpnCertificate mCertificate;
	/**
	 * Null when the launching intent has no CONFIRM_REASONS extra; it is passed on unchanged in
	 * that case.
	 */
	private String[] mConfirmReasons;
	
	/**
	 * Label and value of the long-pressed row joined by a space; it is written when the menu is
	 * built and read when the copy item is chosen.
	 */
	private String mTextToCopy;
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		 AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
		 super.onCreate(savedInstanceState);
		 Intent i = getIntent();
		 Bundle b = i.getExtras();
		 
		 // Set first so that leaving by back or after a terminal error reports cancellation; only
		 // the import button replaces it with RESULT_OK.
		 setResult(RESULT_CANCELED);
		 if (b != null) {
			 mCertificate = b.getParcelable("VpnCertificate");
			 // A bundle without the certificate gets the same terminal error as a missing bundle,
			 // and no layout is set.
			 if (null == mCertificate) {
				 Globals.OnTerminalError(this, UITranslator.getString(R.string.cert_summary_no_cert));  
			 } else {
				 setContentView(R.layout.cert_summary);
				 // Must come after setContentView, because every populate method finds its
				 // container by id in this layout.
				 populateViews();
				 
				 mConfirmReasons = i.getStringArrayExtra("CONFIRM_REASONS");
				 ViewGroup confirmContainer =
					 		(ViewGroup)(findViewById(R.id.cert_summary_ll_confirm_container));
					CertConfirmReasons.initializeConfirmationReasons(this, confirmContainer, mConfirmReasons);

				// Import is offered only when the caller passes allow_import as true; a missing
				// extra defaults to false and hides the button.
				boolean allowImport = getIntent().getBooleanExtra("allow_import", false);
					Button importButton = (Button) findViewById(R.id.buttonbar_view_btn_import);
					if (allowImport) {
						importButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent resultIntent = new Intent();
								resultIntent.putExtra("import_cert", true);
								// Tells the caller to import by returning RESULT_OK together with
								// an import_cert flag set to true.
								setResult(RESULT_OK, resultIntent);
								finish();
							}
											
						});
						importButton.setVisibility(View.VISIBLE);
					} else { // don't allow import, hide the button
						importButton.setVisibility(View.GONE);
					}
				}
		} else { //bundle is null
			Globals.OnTerminalError(this, UITranslator.getString(R.string.cert_summary_no_cert)); 
		}
	 }
	 
	 private void populateViews() {
		 // Each section method clears and fills its own container, so their order does not change
		 // the result.
		 X509Certificate cert = mCertificate.GetX509();
		 populateSubjectNameList(cert);
		 populateIssuerList(cert);
		 populateValidityList(cert);
		 populateSignature(cert);
		 populateKeyUsage(cert);
		 populateExtendedKeyUsage(cert);
	 }
	 
	 private void populateExtendedKeyUsage(X509Certificate cert) {
		 ArrayList<CertificateComponentView> items = new ArrayList<CertificateComponentView>();
		 // The first row always reports whether the extended key usage extension is marked
		 // critical, even when the certificate has no such extension.
		 items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_critical),
								 UITranslator.getString(X509KeyUsage.ekuIsCritical(cert) ? R.string.yes : R.string.no)));
		 List<String> certEKUs = null;
		 // Returns null when the extension is absent. A parse failure is logged and also leaves
		 // the list null, so only the criticality row is shown.
		 try {
			certEKUs = cert.getExtendedKeyUsage();
		} catch (CertificateParsingException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to parse certificate: ",e);
		}
		if (certEKUs != null) {
			// Adds one purpose row per OID, with the OID turned into display text by X509KeyUsage.
			for(String EKU:certEKUs) 
				 items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_purpose),X509KeyUsage.ekuFromOIDtoString(EKU)));
		}
		populateContainerInfo(R.id.extended_key_usage_list, items);
	}

	 private void populateKeyUsage(X509Certificate cert) {
		 ArrayList<CertificateComponentView> items = new ArrayList<CertificateComponentView>();
		 items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_critical),
								 UITranslator.getString(X509KeyUsage.kuIsCritical(cert) ? R.string.yes : R.string.no)));
		 // Null when the certificate has no key usage extension. Each index is a bit position in
		 // that extension, so {true,false,true} yields usage rows for indices 0 and 2 only.
		 boolean[] usages = cert.getKeyUsage();
		 if (usages != null && usages.length > 0) {
			 for ( int i = 0; i < usages.length; ++i) {
				 if (usages[i] == true) 
					 items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_usage),
							 			X509KeyUsage.kuFromIndextoString(i)));
			 }
		 }
		 populateContainerInfo(R.id.key_usage_list, items);
	
	 }
	 
	/**
	 * Hashes the certificate's DER encoding with the named algorithm and renders the digest as hex
	 * with a colon separator. It returns null on an unknown algorithm or an encoding failure, so
	 * the caller drops that row.
	 */
	private CertificateComponentView createSignatureComponent(String label, X509Certificate cert, String algorithm) {
		 try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			String value = ByteUtils.bytesToHexString(digest.digest(cert.getEncoded()),":");
			CertificateComponentView component = new CertificateComponentView(label,value);
			return component;
		} catch (NoSuchAlgorithmException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to create signature component: ",e);
		} catch (CertificateEncodingException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to create signature component: ",e);
		}
		 return null;
	 }

	private void populateSignature(X509Certificate cert) {
		CertificateComponentView component = null;
		ArrayList<CertificateComponentView> items = new ArrayList<CertificateComponentView>();
		// The algorithm-name row always comes first; the MD5 and SHA1 fingerprint rows follow only
		// when their digests could be computed.
		items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_signature_alg),cert.getSigAlgName()));
		component = createSignatureComponent(UITranslator.getString(R.string.cert_signature_md5),cert,"MD5");
		if (component != null) 
			items.add(component);
		component = createSignatureComponent(UITranslator.getString(R.string.cert_signature_sha1),cert,"SHA1");
		if (component != null) 
			items.add(component);
		populateContainerInfo(R.id.signature_list,items);
	 }
	 
	private void populateValidityList(X509Certificate cert) {
		 int[] attrs = {  android.R.attr.textColor};
		 // Reads the theme's text color so CertUtils has a base color; recycle releases the
		 // TypedArray after the value is copied out.
		 TypedArray ta = obtainStyledAttributes(R.style.AnyConnectLightTheme, attrs);
		 int defaultTextColor = Color.BLACK; // fallback text color if the theme defines none
		 int textColor = ta.getColor(0, defaultTextColor);
		 ta.recycle();
		 // CertUtils chooses a separate color for each date and decides whether the certificate
		 // counts as expired.
		 CertUtils.CertValidity cv = CertUtils.getCertValidity(getResources(), cert, textColor);
		 final LinearLayout layout = (LinearLayout) findViewById(R.id.validity_list);
		 if (layout != null) {
			 // Clearing first keeps a repeat call from stacking duplicate rows.
			 layout.removeAllViews();
			 View v = getDateView(UITranslator.getString(R.string.cert_valid_before_label), 
					 			cert.getNotBefore(), cv.notBeforeColor, cv.isExpired);
			 if (v != null) {
				 // Date rows get the same tap and long-press handling as other rows, which works
				 // because they use the same item layout with both text views.
				 v.setOnClickListener(mDetailPopupListener);
				 registerForContextMenu(v);
				 layout.addView(v);
			 }
				 
			 v = getDateView(UITranslator.getString(R.string.cert_valid_after_label), 
		 	        cert.getNotAfter(), cv.notAfterColor, cv.isExpired);
			if (v != null) {
				 v.setOnClickListener(mDetailPopupListener);
				 registerForContextMenu(v);
				 layout.addView(v);
			 }
		 }
	}
	
	
	 /**
	  * Returns null if the inflated row lacks either text view, and the caller then skips it. When
	  * isExpired is set, both dates get the expired suffix, not just the end date.
	  */
	 private View getDateView(String label, Date value, int color, boolean isExpired)
	 {
		 View v = getLayoutInflater().inflate(R.layout.cert_summary_list_item, null);
		 if (v != null) {
			 TextView tv = (TextView) v.findViewById(R.id.cert_field_label);
			 if (tv != null) {
				 tv.setText(label);
				 tv = (TextView) v.findViewById(R.id.cert_field_text);
				 if (tv != null) {
					 tv.setTextColor(color);
					 String dateString = Globals.CERT_DATE_FORMAT_DETAILS.format(value);
					 if (isExpired)
					    dateString += " ("+UITranslator.getString(R.string.expired)+"!)";
	                 tv.setText(dateString);
				 } else
					 v = null;
			 } else
				 v = null;
		 }
		 return v;
	}
	 
	private void populateIssuerList(X509Certificate cert) {
		ArrayList<CertificateComponentView> items =  populateHashFromPrincipal(cert.getIssuerDN());
		populateContainerInfo(R.id.issuer_list, items);
	}
	
	private void populateSubjectNameList(X509Certificate cert) {
		ArrayList<CertificateComponentView> items =  populateHashFromPrincipal(cert.getSubjectDN());
		// toByteArray gives the two's-complement form, so a leading zero byte can appear; for
		// example, serial 128 becomes the bytes 0x00 and 0x80.
		String sSerial = ByteUtils.bytesToHexString(cert.getSerialNumber().toByteArray(),":");
		items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_serial_label), sSerial));
		// getVersion reports the version as 1 to 3, so a v3 certificate shows 3.
		items.add(new CertificateComponentView(UITranslator.getString(R.string.cert_version_label), Integer.toString(cert.getVersion())));
		populateContainerInfo(R.id.subject_name_list, items);
	}
	
	/**
	 * Keeps only the DN attributes whose key is in DN_KEYS, using the mapped resource id as the
	 * label; other attributes are dropped. Rows follow the parser's order, and a repeated key such
	 * as several OU values gives one row each.
	 */
	private ArrayList<CertificateComponentView> populateHashFromPrincipal(Principal p) {
		X509NameParser parser = new X509NameParser(p);
		ArrayList<CertificateComponentView> items = new ArrayList<CertificateComponentView>();
		final LinkedHashMap<String,Integer> dnMap = X509NameParser.DN_KEYS;
		for (X509CertificateDNMapping map : parser.getPairs()) {
			String key = map.getKey();
			if (dnMap.containsKey(key)) {
				items.add(new CertificateComponentView(UITranslator.getString(dnMap.get(key)),map.getValue()));
			}
		}
		return items;
	}
	
	private void populateContainerInfo(int rID, ArrayList<CertificateComponentView> items) {
		final LinearLayout layout = (LinearLayout) findViewById(rID);
		// A missing container leaves the section blank. A row missing a text view is still added
		// and still gets both listeners.
		if (layout != null) {
			layout.removeAllViews();
			for (CertificateComponentView component : items){
				View row = getLayoutInflater().inflate(R.layout.cert_summary_list_item, null);
				if (row != null) {
					TextView label = (TextView) row.findViewById(R.id.cert_field_label);
					if (label != null) {
						label.setText(component.getLabel());
					} 
					TextView text = (TextView) row.findViewById(R.id.cert_field_text);
					if (text!= null) {
						text.setText(component.getValue());
					}
					row.setOnClickListener(mDetailPopupListener);
					registerForContextMenu(row);
					layout.addView(row);
				} 
			}
		} 
	 }
	  
	// called if view is clicked - shows popup with field content (no direct copy text)
	private View.OnClickListener mDetailPopupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			// Both handlers look up the two text views by id, which works only for rows inflated
			// from cert_summary_list_item.
			TextView label = (TextView) v.findViewById(R.id.cert_field_label);
			TextView text = (TextView) v.findViewById(R.id.cert_field_text);
			if (label != null && text != null) {
				// The casts assume that getText returns a String, which holds for plain text set
				// through setText.
				Globals.PopupInfo(CertificateSummaryActivity.this, (String)label.getText(), (String)text.getText());
			}
		}
	};

	
	 /**
	  * This and the next four lifecycle overrides only log entry and then defer to the superclass.
	  */
	 @Override
	 protected void onStop() {
		 AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop()");
		 super.onStop();
	 }
	 
	 @Override
	 protected void onRestart() {
		 AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onRestart()");
		 super.onRestart();
	 }
	 
	 @Override
	 protected void onResume() {
		 AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume()");
		 super.onResume();
	 }
	 
	 @Override
	 protected void onPause() {
		 AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onPause()");
		 super.onPause();
	 }
	 
	 @Override
	 protected void onDestroy() {
		 AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy()");
		 super.onDestroy();
	 }
	 
	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 menu.setHeaderTitle(UITranslator.getString(R.string.select_action));
		 // The copy item is added before the row is checked, so it appears even when the row turns
		 // out to be unusable.
		 menu.add(0, CONTEXT_MENU_COPY_TEXT_ID, 0, UITranslator.getString(R.string.copy_text));
		 TextView label = (TextView) v.findViewById(R.id.cert_field_label);
		 TextView text = (TextView) v.findViewById(R.id.cert_field_text);
		 if (label != null && text != null) {
		     mTextToCopy = (String)label.getText() + " " + (String)text.getText();
		 } else {
			 // A long-pressed view without both fields is treated as a terminal error rather than
			 // skipped.
			 Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));   
		 }
	 }

	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		 if ( item.getItemId() == CONTEXT_MENU_COPY_TEXT_ID ) {
			 @SuppressWarnings("deprecation")
			ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			 clipboard.setText(mTextToCopy);
		 } else { // unknown context menu ID
		     AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unknown context menu ID");
		 }
		 // Returns true for every item id, so the selection is always consumed, including unknown
		 // ids.
		 return true; 
	 }



	/**
	 * Holds a label/value pair that is fixed at construction and read back when rows are built.
	 */
	private class CertificateComponentView {
		 private String mLabel;
		 private String mValue;
		 public CertificateComponentView(String label, String value) {
			 mLabel = label;
			 mValue = value;
		 }
		 public String getLabel() {
			 return mLabel;
		 }
		 public String getValue() {
			 return mValue;
		 }
	 }

}
