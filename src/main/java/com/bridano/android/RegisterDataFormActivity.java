/*
 * Adds registration checks to a data form for two service domains, chosen by the suffix of the
 * "_fjid" intent extra. Each check runs only when its field is present, required and not hidden.
 * The first failure shows an alert through ErrorDlg and returns false, so the user sees one error
 * at a time. Forms from other domains, and forms that pass every check, go on to the parent
 * class's validation.
 */
package com.bridano.android;

import android.app.DialogFragment;

import com.bridano.misc.Utils;

public class RegisterDataFormActivity
   extends DataFormActivity
   implements DialogObserver {
   /**
    * Shows a modal alert with the tag "DLG_ALERT"; the empty button callbacks below register this
    * activity as its observer.
    */
   public void ErrorDlg(String title, String message) {
      AlertDialogFragment d = AlertDialogFragment.newInstance(
         title,
         message,
         "",
         "Cancel"
      );

      d.show(this, getFragmentManager(), "DLG_ALERT");
   }

   @Override
   public boolean validate_and_show_error() {
      String fjid = getIntent().getExtras().getString("_fjid");

      if (fjid.endsWith("messenger.example") || fjid.endsWith("voicegate.example")) {
         DataFormField f = null;

         // username
         f = getField("username");
         if (f != null && f.isRequired() && f.getType() != DataFormField.FIELD_TYPE_HIDDEN) {
            // Checks run in a fixed order: empty, length 6 to 50, allowed characters, then first
            // and last character. For example, "abc12." passes the length and character checks but
            // fails on its last character.
            String username = f.getValue().trim();

            if (username.length() == 0) {
               ErrorDlg("Error", "Please enter username");
               return false;
            }

            if (username.length() < 6 || username.length() > 50) {
               ErrorDlg("Error", "Sorry, your username must be between 6 and 50 characters long");
               return false;
            }

            if (!Utils.checkUsername(username)) {
               ErrorDlg("Error", "Sorry, only letters (a-z), numbers (0-9), and periods (.) are allowed in username");
               return false;
            }

            if (username.length() > 0) {
               char c = username.charAt(0);
               if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                  ErrorDlg("Error", "Sorry, the first character of your username must be an ascii letter (a-z)");
                  return false;
               }

               c = username.charAt(username.length()-1);
               if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                  ErrorDlg("Error", "Sorry, the last character of your username must be an ascii letter (a-z) or number (0-9)");
                  return false;
               }
            }
         }

         // password
         DataFormField fpassword = getField("password");
         DataFormField fverify = getField("verify");
         if (
            fpassword != null && fverify != null
            &&
            fpassword.isRequired() && fverify.isRequired()
         ) {
            // Password values are not trimmed, so spaces count; the check runs only when both
            // password and verify fields exist and are required.
            String password = fpassword.getValue();
            String verify = fverify.getValue();

            if (password.length() == 0) {
               ErrorDlg("Error", "Please enter password");
               return false;
            }

            if (!verify.equals(password)) {
               ErrorDlg("Error", "Passwords do not match");
               return false;
            }
         }

         // email
         f = getField("email");
         if (f != null && f.isRequired() && f.getType() != DataFormField.FIELD_TYPE_HIDDEN) {
            String email = f.getValue().trim();

            if (email.length() == 0) {
               ErrorDlg("Error", "Please enter email");
               return false;
            }
            if (email.indexOf("@") == -1) {
               ErrorDlg("Error", "Don't forget to include the '@' in email");
               return false;
            }
            // Input with two '@' signs fails here, because whatever Utils.getDomain returns for it
            // still contains an '@'.
            if (Utils.getDomain(email).indexOf("@") != -1) {
               ErrorDlg("Error", "Enter an email address with only one '@'");
               return false;
            }
            if (email.endsWith("@")) {
               ErrorDlg("Error", "Enter a domain name after the '@' in email");
               return false;
            }
            if (!Utils.checkEmail(email)) {
               ErrorDlg("Error", "Only letters, numbers, and some special characters are allowed in email");
               return false;
            }
         }

         // telephone
         f = getField("phone");
         // Accepts either field name for the phone number.
         if (f == null) {
            f = getField("telephone");
         }
         if (f != null && f.isRequired() && f.getType() != DataFormField.FIELD_TYPE_HIDDEN) {
            String phone = f.getValue().trim();

            if (phone.length() == 0) {
               ErrorDlg("Error", "Please enter your mobile number");
               return false;
            }
         }

         // ocr
         f = getField("ocr");
         if (f != null && f.isRequired() && f.getType() != DataFormField.FIELD_TYPE_HIDDEN) {
            String ocr = f.getValue().trim();

            if (ocr.length() == 0) {
               ErrorDlg("Error", "Please enter CAPTCHA");
               return false;
            }
         }

         // password recovery
         if (getIntent().getExtras().getBoolean("password_recovery")) {
            f = getField("username");
            if (f == null) {
               f = getField("xxx_username");
            }
            DataFormField fc = getField("email");

            if (f != null && fc != null) {
               String username = f.getValue().trim();
               String email = fc.getValue().trim();

               if (username.length() == 0 && email.length() == 0) {
                  ErrorDlg("Error", "Please enter username or recovery email");
                  return false;
               }

               if (username.length() > 0) {
                  // The entered value goes through Utils.getUsername before the character check,
                  // unlike the registration check above.
                  username = Utils.getUsername(username);
                  if (!Utils.checkUsername(username)) {
                     ErrorDlg("Error", "Sorry, only letters (a-z), numbers (0-9), and periods (.) are allowed in username");
                     return false;
                  }
               }

               if (email.length() > 0) {
                  if (email.indexOf("@") == -1) {
                     ErrorDlg("Error", "Don't forget to include the '@' in email");
                     return false;
                  }
                  if (Utils.getDomain(email).indexOf("@") != -1) {
                     ErrorDlg("Error", "Enter an email address with only one '@'");
                     return false;
                  }
                  if (email.endsWith("@")) {
                     ErrorDlg("Error", "Enter a domain name after the '@' in email");
                     return false;
                  }
                  if (!Utils.checkEmail(email)) {
                     ErrorDlg("Error", "Only letters, numbers, and some special characters are allowed in email");
                     return false;
                  }
               }
            }
         }
      }
      return super.validate_and_show_error();
   }

   public void onDialogPositiveClick(DialogFragment dialog, String tag) {
   }
   public void onDialogNegativeClick(DialogFragment dialog, String tag) {
   }
   public void onDialogCancel(DialogFragment dialog, String tag) {
   }
   public String onDialogGetObserverName() {
      return getClass().getName();
   }
   public void onDialogListItemClick(DialogFragment dialog, String tag, int which) {
   }
}
