/*
 * Works out how a certificate's validity dates should be coloured. getCertValidity checks the
 * certificate against now and then against seven days from now, and returns a CertValidity holding
 * the not-yet-valid and expired flags plus one colour for the not-before date and one for the
 * not-after date.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.res.Resources;

import com.cisco.anyconnect.vpn.android.R;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;

public class CertUtils
{
   public static int INVALID_COLOR = -1;

   /**
    * Both colours start as validCertColor. Already expired sets the not-after colour to
    * cert_invalid; not yet valid sets the not-before colour to cert_invalid. The nearing colour is
    * applied only when the second check finds expiry and the not-after colour still equals
    * INVALID_COLOR: a certificate expiring in three days, with INVALID_COLOR passed in, passes the
    * first check, fails the second, and gets cert_nearing_invalidity.
    */
   public static CertValidity getCertValidity(Resources resources, X509Certificate cert, int validCertColor)
   {
      int beforeColor = validCertColor;
      int afterColor = validCertColor;

      boolean isNotYetValid = false;
      boolean isExpired = false;

      try 
      {
         cert.checkValidity();
      } 
      catch (CertificateExpiredException e) 
      {
         afterColor = resources.getColor(R.color.cert_invalid);
         isExpired = true;
      } 
      catch (CertificateNotYetValidException e) 
      {
         beforeColor = resources.getColor(R.color.cert_invalid);
         isNotYetValid = true;
      }

      try 
      {
         Calendar cal = Calendar.getInstance();
         // Checking as of seven days ahead flags certificates about to expire.
         cal.add(Calendar.DATE, 7);

         cert.checkValidity(cal.getTime());
      } 
      catch (CertificateExpiredException e) 
      {
         if (INVALID_COLOR == afterColor)
         {
            afterColor = resources.getColor(R.color.cert_nearing_invalidity);
         }
      }
      catch (CertificateNotYetValidException e) 
      {
         // This shouldn't happen because if it's already not yet valid,
         // it will be not yet valid at a later time also
         beforeColor = resources.getColor(R.color.cert_invalid);
         isNotYetValid = true;
         
      }

      return new CertValidity(isNotYetValid, isExpired, beforeColor, afterColor);
   }

   public static class CertValidity
   {
      public CertValidity(boolean _isNotYetValid, boolean _isExpired, int _notBeforeColor, int _notAfterColor)
      {
         isNotYetValid = _isNotYetValid;
         isExpired = _isExpired;

         notBeforeColor = _notBeforeColor;
         notAfterColor = _notAfterColor;
      }

      public final boolean isNotYetValid;
      public final boolean isExpired;
      
      public final int notBeforeColor;
      public final int notAfterColor;
   }
}
