/*
 * Runs an Android dial pad that builds a number from a country dialing code plus typed digits,
 * shows it as "+code digits", and places a SIP call through a bound service. onCreate binds the
 * SIP service, wires up the views and handlers, and loads the saved country. The key handlers edit
 * dialNumber and dialCode, and updateDisplayText redraws them. The call button strips formatting
 * from the shown text, then a worker thread waits for the binding, checks for active calls and
 * asks the SIP controller to dial. Contact and country pickers report back through
 * onActivityResult, and whitelist URLs are saved on pause and loaded on resume.
 */
package com.tortenex.sip.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.service.SipService;
import com.tortenex.sip.PreferenceKeys;
import com.tortenex.sip.api.CurrentCallHolder;
import com.tortenex.sip.api.impl.SIPControllerImpl;
import com.tortenex.sip.api.impl.WhiteListControllerImpl;
import com.tortenex.sip.ui.contacts.ContactAccessor;
import com.tortenex.sip.ui.contacts.ContactInfo;

public class DialpadTortenex extends Activity
{

    protected TextView text;
    /**
     * Digits typed or picked after the country code; starts empty so addText can append to it
     * straight away.
     */
    protected String dialNumber = "";
    /**
     * Country dialing code digits, without the plus sign; set in onCreate before any handler can
     * read it, and backspace may shrink it down to empty.
     */
    protected String dialCode;

    private static final String THIS_FILE = "Tortenex Dialpad";
    
    /**
     * Request codes let onActivityResult tell a contact pick from a country pick.
     */
    private static final int PICK_CONTACT_REQUEST = 10;
    public static final int REQUEST_GET_COUNTRY_CODE = 11;

    private final ContactAccessor mContactAccessor;

    //inputs
    protected ImageButton zeroButton;
    protected ImageButton oneButton;
    protected ImageButton twoButton;
    protected ImageButton threeButton;
    protected ImageButton fourButton;
    protected ImageButton fiveButton;
    protected ImageButton sixButton;
    protected ImageButton sevenButton;
    protected ImageButton eightButton;
    protected ImageButton nineButton;
    protected ImageButton asterixButton;
    protected ImageButton poundButton;

    protected ImageButton contactsButton;

    // buttons
    protected Button backspaceButton;
    protected Button callButton;
    protected Button countryButton;

    /**
     * Written on the main thread by onServiceConnected and polled from the call worker thread, so
     * volatile makes the new binder visible to that loop.
     */
    private volatile ISipService service;

    public DialpadTortenex()
    {
        mContactAccessor = ContactAccessor.getInstance();
    }

    /**
     * Only onServiceConnected assigns service; the handle arrives asynchronously some time after
     * bindService returns.
     */
    private ServiceConnection connection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            Log.d(THIS_FILE, "Service is connected");
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Nothing to do
            Log.d(THIS_FILE, "Service is disconnected");
        }

    };
    
    protected void onCreate(Bundle savedInstanceState)
    {
        Context ctx = getApplicationContext();
        Log.d(THIS_FILE, "Binding SipService to service connection");
        // Bound through the application context, so onDestroy must unbind through that same
        // context with the same connection object.
        boolean result = ctx.bindService(new Intent(ctx, SipService.class), connection, Context.BIND_AUTO_CREATE);
        Log.d(THIS_FILE, "Result of binding SipService: " + result);

        super.onCreate(savedInstanceState);
        Log.d(THIS_FILE, "Initializing DialpadTortenex");
        
        // Order matters: the content view and fields must exist before listeners are attached and
        // before countryButton is labelled below.
        bindMembersToViewInstances();
        initHandlers();
        
        // Load the country code.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "United States" and code 1 when nothing is saved, so a first run shows
        // "United States (+1)" and the display "+1".
        String countryName = prefs.getString(PreferenceKeys.DEFAULT_DIALER_COUNTRY_NAME, "United States");
        int dialingCode = prefs.getInt(PreferenceKeys.DEFAULT_DIALER_COUNTRY_DIAL_CODE, 1);
        dialCode = String.format("%d", dialingCode);
        String countryCode = String.format("%s (+%s)", countryName, dialCode);
        countryButton.setText(countryCode);
        updateDisplayText();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Whitelist URLs are written out whenever the screen leaves the foreground and read back
        // in onResume.
        WhiteListControllerImpl.getInstance().saveWhitelistURLs(getApplicationContext());
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        WhiteListControllerImpl.getInstance().loadWhitelistURLs(getApplicationContext());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Releases the binding made in onCreate, so each created activity is unbound again.
        getApplicationContext().unbindService(connection);
    }

    private void bindMembersToViewInstances() {
        Log.d(THIS_FILE, "Bind Tortenex Dialpad Controls");
        
        // Layout and view ids are resolved by name through getId rather than generated constants.
        setContentView(getId("layout", "dialpad_tortenex"));
        
        text = (TextView)findViewById(getId("id", "tortenex_dialpad_text"));
        
        zeroButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button0"));
        oneButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button1"));
        twoButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button2"));
        threeButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button3"));
        fourButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button4"));
        fiveButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button5"));
        sixButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button6"));
        sevenButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button7"));
        eightButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button8"));
        nineButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_button9"));
        asterixButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_buttonstar"));
        poundButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_buttonpound"));

        contactsButton = (ImageButton)findViewById(getId("id", "tortenex_dialpad_contacts_button"));

        callButton = (Button)findViewById(getId("id", "tortenex_dialpad_call_button"));
        backspaceButton = (Button)findViewById(getId("id", "tortenex_dialpad_backspace_button"));
        countryButton = (Button)findViewById(getId("id", "tortenex_dialpad_country_button"));
    }
    
    private void initHandlers() {
        Log.d(THIS_FILE, "Bind Tortenex Dialpad Handlers");
        // Each digit, star and pound key appends its one character through addText and redraws the
        // display.
        zeroButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "0 Pressed");
                
                addText("0");
            }
          });
        
        oneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "1 Pressed");
                
                addText("1");
            }
          });
        
        twoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "2 Pressed");
                
                addText("2");
            }
          });
        
        threeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "3 Pressed");
                
                addText("3");
            }
          });
        
        fourButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "4 Pressed");
                
                addText("4");
            }
          });
        
        fiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "5 Pressed");
                
                addText("5");
            }
          });
        
        sixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "6 Pressed");
                
                addText("6");
            }
          });
        
        sevenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "7 Pressed");
                
                addText("7");
            }
          });
        
        eightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "8 Pressed");
                
                addText("8");
            }
          });
        
        nineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "9 Pressed");
                
                addText("9");
            }
          });

        asterixButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "* Pressed");
                
                addText("*");
            }
          });
        
        poundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "# Pressed");
                
                addText("#");
            }
          });

        backspaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "<<< Pressed");
                
                // Backspace.
                if (dialNumber.length() > 0)
                {
                    dialNumber = dialNumber.substring(0, dialNumber.length() - 1);
                }
                else if (dialCode.length() > 0)
                {
                    dialCode = dialCode.substring(0, dialCode.length() - 1);
                }
                updateDisplayText();
            }
          });
        
        contactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(mContactAccessor.getPickContactIntent(), PICK_CONTACT_REQUEST);
            }
          });
        
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "call Pressed");
                Context ctx = getApplicationContext();
                // Reads the shown text, so the result includes the "+" and country code, e.g.
                // "+1(555) 123-4567".
                String numberToDial = text.getText().toString();
                // The call name is stored from the formatted text before formatting is stripped.
                CurrentCallHolder.setCurrentCallName(ctx, numberToDial);

                // Remove formatting characters
                numberToDial = numberToDial.replace("(", "");
                numberToDial = numberToDial.replace(")", "");
                numberToDial = numberToDial.replace("-", "");
                numberToDial = numberToDial.replace(" ", "");
                
                Log.d(THIS_FILE, "Validating ability to call " + numberToDial);
                
                // The service binding is awaited off the main thread, which has to stay free to
                // deliver onServiceConnected.
                final String number = numberToDial;
                // Waiting here keeps the main thread free, because WaitForService sleeps and
                // onServiceConnected is delivered on the main thread.
                new Thread("DialpadCall") {
                    public void run() {
                        try {
                            if (WaitForService()) {
                                // getCalls is a remote binder call, which is why RemoteException
                                // is caught below.
                                if (!HasActiveCalls(service.getCalls()))
                                {
                                    SIPControllerImpl controller = SIPControllerImpl.getInstance(ctx);
                                    // The cleaned number is passed as both arguments.
                                    controller.initiateCall(ctx, number, number);
                                } else {
                                    Log.d(THIS_FILE, "Cannot initiate call while in call");
                                }
                            } else {
                                Log.d(THIS_FILE, "Could not get service handle while trying to make a call");
                            }
                        } catch (RemoteException e) {
                            Log.e(THIS_FILE, "Error while initiating call", e);
                        } catch (InterruptedException e) {
                            Log.e(THIS_FILE, "Thread error while initiating call", e);
                        }
                    }
                }.start();
            }

            // Returns true if any session reports active; an empty array gives false, and all
            // sessions are scanned even after a match.
            private boolean HasActiveCalls(SipCallSession[] sipCallSessions) {
                Log.d(THIS_FILE, "Checking for active calls");
                boolean retval = false;
                for(SipCallSession call : sipCallSessions){
                    if(call.isActive()){
                        Log.d(THIS_FILE, "Found active call");
                        retval = true;
                    }
                }
                
                return retval;
            }
        });
        
        countryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(THIS_FILE, "country pressed");
                Intent intent = new Intent(DialpadTortenex.this, CountryCodeSelector.class);
                startActivityForResult(intent, REQUEST_GET_COUNTRY_CODE);
            }
          });
    }

    /**
     * Polls once a second for at most five sleeps, leaving as soon as service is set; if binding
     * finishes at 2.5 s, it sleeps at index 0, 1 and 2, sees the service at index 3 and returns
     * true. It returns false if the service is still null after about five seconds, and callers
     * must not run it on the main thread.
     */
    private boolean WaitForService() throws InterruptedException {
        if(service == null) {
            Log.d(THIS_FILE, "Service is null, sleeping");
            int index = 0;
            do {
                if (index < 5 && service == null) {
                    System.out.println("Sleeping for 1 sec, waiting for service to be bound");
                    Thread.sleep(1000);
                } else {
                    break;
                }

                //should wait up to 5 seconds for the service to be bound
                index++;
            } while (true);
        }

        if (service == null)
        {
            Log.d(THIS_FILE, "Service is still null");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Appends one key's character to the number, never to the country code, then redraws.
     */
    private void addText(String value)
    {
        dialNumber += value;
        updateDisplayText();
    }
    
    private void updateDisplayText()
    {
        // The plus sign appears only while a code remains: code "1" with number "555" shows
        // "+1555", and an empty code shows just "555".
        String plus = (dialCode.length() == 0) ? "" : "+";
        text.setText(plus + dialCode + dialNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results are handled, so a cancelled picker leaves the number and country
        // unchanged.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK)
        {
            loadContactInfo(data.getData());
        }
        else if (requestCode == REQUEST_GET_COUNTRY_CODE && resultCode == Activity.RESULT_OK)
        {

            // The local variable shadows the field; the field is updated through this.dialCode,
            // and code 1 is used if the extra is absent.
            int dialCode = data.getIntExtra(CountryCodeSelector.EXTRA_DIAL_CODE, 1);
            this.dialCode = String.format("%d", dialCode);
            String countryName = data.getStringExtra(CountryCodeSelector.EXTRA_COUNTRY_NAME);
            
            // Changing country code should change the displayed number.
            updateDisplayText();
            
            String countryCode = String.format("%s (+%s)", countryName, this.dialCode);
            countryButton.setText(countryCode);
        }
    }

    /**
     * The contact is read on a background thread; onPostExecute then runs bindView back on the
     * main thread, where touching views is allowed.
     */
    private void loadContactInfo(Uri contactUri)
    {
        AsyncTask<Uri, Void, ContactInfo> task = new AsyncTask<Uri, Void, ContactInfo>()
        {
            @Override
            protected ContactInfo doInBackground(Uri... params)
            {
                return mContactAccessor.loadContact(getContentResolver(), params[0]);
            }

            @Override
            protected void onPostExecute(ContactInfo contactInfo)
            {
                bindView(contactInfo);
            }
        };
        
        task.execute(contactUri);
    }

    /**
     * Replaces any typed digits with the contact's phone number, while the selected country code
     * still prefixes it in the display.
     */
    protected void bindView(ContactInfo contactInfo)
    {
        Log.d(THIS_FILE, "Selected contact: " + contactInfo.getDisplayName());
        dialNumber = contactInfo.getPhoneNumber();
        updateDisplayText();
    }
    
    /**
     * Looks the named resource up in this app's package by type and name; Resources.getIdentifier
     * returns 0 when no such resource exists.
     */
    protected int getId(String fldType, String label)
    {
        return getResources().getIdentifier(label, fldType, getPackageName());
    }

}
