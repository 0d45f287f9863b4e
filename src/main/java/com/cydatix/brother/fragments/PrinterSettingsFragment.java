/*
 * Backs a preference screen that sets up label printing through the Brother SDK, keeping every
 * setting in the default SharedPreferences. onCreatePreferences seeds default values when no model
 * is stored or printing is off, then adds translated titles, summaries and listeners. Tapping the
 * printer entry opens PrinterListActivity; its result stores the printer's address, MAC and name
 * and derives the model, asking the user to confirm with a dialog unless exactly one supported
 * model matches. Changing the port wipes the stored printer setup, and changing the paper size
 * derives orientation and lengths. Fields are filled in onAttach and cleared in onDetach, so the
 * other methods need the fragment attached.
 */
package com.cydatix.brother.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.cydatix.brother.PrintConstants.Model;
import com.cydatix.brother.PrintConstants.Orientation;
import com.cydatix.brother.PrintConstants.PageSize;
import com.cydatix.brother.PrintConstants.Port;
import com.cydatix.brother.PrinterListActivity;
import com.cydatix.brother.PrinterSettingsActivity;
import com.cydatix.connect.R;
import com.cydatix.helpers.Helper_Translation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrinterSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
{
	public static final String TAG = "PrinterSettingsFragment";

	/**
	 * Fallback model when none is stored, in the SDK's underscore form.
	 */
	private static final String DEFAULT_PRINTER_MODEL = "QL_720NW";
	/**
	 * Used only as the "previous value" fallback when comparing a new paper size selection.
	 */
	private static final String DEFAULT_PRINTER_PAGE_SIZE = "22205_W62H29";

	private PrinterSettingsActivity mActivity;
	private Context mContext;
	private Helper_Translation mTranslator;

	private PreferenceScreen mPreferenceScreen;
	private SharedPreferences mSharedPreferences;

	/**
	 * Relies on onAttach having set mContext and mTranslator. initialisePrinterInfo must run
	 * first, because initialisePreferenceFields builds summaries and enabled states from the
	 * values it may have just reset.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);
		mPreferenceScreen = getPreferenceScreen();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		initialisePrinterInfo();
		initialisePreferenceFields();
	}

	/**
	 * Registered for the port and paper size lists. Returning true lets the preference store the
	 * new value once this returns, so a new port overrides the empty port that onChangePort's
	 * reset writes. A null value returns false and nothing is stored.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		if (value != null)
		{
			switch (preference.getKey())
			{
				case "printerEnabled":
					onChangePrinterEnabled(preference, value);
					break;

				case "customPaperSize":
					onChangeCustomPaperSize(preference, value);
					return true;

				case "port":
					onChangePort(preference, value);
					return true;

				default:
					break;
			}

			// For keys without their own summary handling, shows the raw value with underscores as
			// hyphens, e.g. "QL_720NW" becomes "QL-720NW".
			preference.setSummary(value.toString().replace("_", "-"));

			return true;
		}

		return false;
	}

	/**
	 * Click listener of the enable checkbox; reads the flag from SharedPreferences rather than the
	 * checkbox itself to enable or disable the port, printer and paper size entries. Returning
	 * true marks the click as handled.
	 */
	private boolean setDependentPreferencesEnabled(Preference preference)
	{
		boolean printerEnabled = mSharedPreferences.getBoolean("printerEnabled", false);
		ListPreference portPreference = mPreferenceScreen.findPreference("port");
		PreferenceScreen printerPreference = mPreferenceScreen.findPreference("printer");
		ListPreference customPaperSize = mPreferenceScreen.findPreference("customPaperSize");

		if (portPreference != null)
		{
			portPreference.setEnabled(printerEnabled);
		}

		if (printerPreference != null)
		{
			printerPreference.setEnabled(printerEnabled);
		}

		if (customPaperSize != null)
		{
			customPaperSize.setEnabled(printerEnabled);
		}

		return true;
	}

	private boolean onPrinterPreferenceClick(Preference preference)
	{
		// getString can still return null if null was stored under the key, and a reset stores an
		// empty port, hence the fallbacks below.
		String port = mSharedPreferences.getString("port", Port.NET);
		String modelName = mSharedPreferences.getString("printerModel", DEFAULT_PRINTER_MODEL);

		if (null == port || port.isEmpty())
		{
			port = Port.NET;
		}

		if (null == modelName)
		{
			modelName = DEFAULT_PRINTER_MODEL;
		}

		// Launches the printer list; the chosen printer comes back through onActivityResult.
		setPrinterList(port, modelName);

		return true;
	}

	private void onPrinterModelSelected(String[] supportedModels, DialogInterface dialogInterface, int which)
	{
		// The checked row is read from the list, not from "which", which refers to the button
		// pressed. With an empty list the position (negative, or the pre-checked 0) names no model.
		int position = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();

		if (position >= 0 && position < supportedModels.length && null != supportedModels[position])
		{
			// Store the model in the SDK's enum form, e.g. "QL_720NW"
			String modelName = supportedModels[position].replace("Brother ", "").replace("-", "_");

			// Replaces any model stored earlier, e.g. by the single-match path in onChangePrinter.
			mSharedPreferences.edit().putString("printerModel", modelName).apply();
		}
		else
		{
			// No valid row was checked, so the error is shown and the whole printer setup is
			// cleared rather than keeping a printer with no model.
			mActivity.snackbar(R.string.error_not_same_model);
			resetPreferences();
		}
	}

	/**
	 * Cancelling clears the address, name and port just stored by onChangePrinter, so no printer
	 * without a confirmed model is left behind.
	 */
	private void onPrinterModelCancelled(DialogInterface dialog, int which)
	{
		resetPreferences();
	}

	private void initialisePreferenceFields()
	{
		PreferenceCategory category = mPreferenceScreen.findPreference("basicSettingsCategory");
		Preference preference;

		if (null != category)
		{
			category.setTitle(mTranslator.getTranslation(getResources().getString(R.string.setting_printer)));
		}

		preference = mPreferenceScreen.findPreference("footer");

		if (null != preference)
		{
			String copyright = getResources().getString(R.string.brother_copyright)
					.replace("::year::", new SimpleDateFormat("yyyy", getLocale()).format(new Date()));

			preference.setSummary("\n" + mTranslator.getTranslation(getResources().getString(R.string.brother_usage)) + "\n\n" + copyright);
		}

		CheckBoxPreference printerEnabled = mPreferenceScreen.findPreference("printerEnabled");

		if (null != printerEnabled)
		{
			// A default only applies when no value is stored yet, so this mirrors the stored flag
			// (false if absent).
			printerEnabled.setDefaultValue(mSharedPreferences.getBoolean("printerEnabled", false));
			printerEnabled.setOnPreferenceClickListener(this::setDependentPreferencesEnabled);
			printerEnabled.setTitle(mTranslator.getTranslation(getResources().getString(R.string.enable_printing)));
			printerEnabled.setSummary(mTranslator.getTranslation(getResources().getString(R.string.enable_printing_summary)));
		}

		ListPreference portPref = mPreferenceScreen.findPreference("port");

		if (null != portPref)
		{
			portPref.setOnPreferenceChangeListener(this);
			portPref.setEntries(Port.LABELS);
			portPref.setEntryValues(Port.VALUES);
			portPref.setTitle(mTranslator.getTranslation(getResources().getString(R.string.port_title)));

			String port = mSharedPreferences.getString("port", Port.NET);

			// An empty port is what resetPreferences leaves; the translated placeholder is shown
			// instead of a blank summary.
			if (null == port || port.isEmpty())
			{
				portPref.setSummary(mTranslator.getTranslation(getString(R.string.port_value)));
			}
			else
			{
				// getEntry is null when the stored value matches none of Port.VALUES, giving an
				// empty summary.
				CharSequence portValue = (null == portPref.getEntry()) ? "" : portPref.getEntry();

				portPref.setSummary(portValue.toString());
			}
		}

		boolean printerEnabledVal = mSharedPreferences.getBoolean("printerEnabled", false);
		PreferenceScreen printModel = mPreferenceScreen.findPreference("printer");

		if (null != printModel)
		{
			printModel.setTitle(mTranslator.getTranslation(getResources().getString(R.string.printer_title)));
			printModel.setSummary(mTranslator.getTranslation(getResources().getString(R.string.printer_text)));
			printModel.setOnPreferenceClickListener(this::onPrinterPreferenceClick);

			// The stored printer name, set by onChangePrinter, replaces the generic summary set
			// just above.
			String printModelString = mSharedPreferences.getString("printer", "");

			if (null != printModelString && !printModelString.isEmpty())
			{
				printModel.setSummary(printModelString);
			}

			printModel.setEnabled(printerEnabledVal);
		}

		ListPreference paperSizePref = mPreferenceScreen.findPreference("customPaperSize");

		if (null != paperSizePref)
		{
			paperSizePref.setOnPreferenceChangeListener(this);
			paperSizePref.setEntries(PageSize.LABELS);
			paperSizePref.setEntryValues(PageSize.VALUES);
			paperSizePref.setTitle(mTranslator.getTranslation(getResources().getString(R.string.paper_size_title)));
			paperSizePref.setDefaultValue("");

			String paperSize = mSharedPreferences.getString("customPaperSize", "");

			if (null == paperSize || paperSize.isEmpty())
			{
				paperSizePref.setSummary(mTranslator.getTranslation(getString(R.string.paper_size_value)));
			}
			else
			{
				CharSequence paperSizeText = (null == paperSizePref.getEntry()) ? "" : paperSizePref.getEntry();

				paperSizePref.setSummary(paperSizeText.toString());
			}

			// Like the printer entry, paper size stays disabled until printing is turned on.
			paperSizePref.setEnabled(printerEnabledVal);
		}
	}

	/**
	 * When no model is stored or printing is disabled, rewrites every printer setting: printing
	 * off, address and MAC from a fresh SDK PrinterInfo, portrait, network port, empty selections
	 * and the app's files directory as work path. hasLabelsToPrint is written back with its own
	 * value, so it survives. As a result, opening the screen with printing off discards any
	 * earlier printer choice.
	 */
	private void initialisePrinterInfo()
	{
		PrinterInfo printerInfo = (new Printer()).getPrinterInfo();
		String printModel = mSharedPreferences.getString("printerModel", "");

		if (null == printModel || printModel.isEmpty() || !mSharedPreferences.getBoolean("printerEnabled", false))
		{
			mSharedPreferences.edit()
					.putBoolean("printerEnabled", false)
					.putString("address", printerInfo.ipAddress)
					.putString("customPaperLength", "")
					.putString("customPaperSize", "")
					.putString("hasLabelsToPrint", mSharedPreferences.getString("hasLabelsToPrint", ""))
					.putString("macAddress", printerInfo.macAddress)
					.putString("orientation", Orientation.PORTRAIT)
					.putString("paperSize", "")
					.putString("port", Port.NET)
					.putString("printer", "")
					.putString("printerModel", "")
					.putString("workPath", mContext.getFilesDir().getAbsolutePath())
					.apply();
		}
	}

	/**
	 * Values have the form "<type>_<size>". Traces: "22205_W62H29" stores length "29", portrait,
	 * paperSize "W62"; "22205_W62H100" stores length "100", landscape, paperSize "W62"; a type of
	 * 11201 or 11202 stores landscape, an empty length and the size part unchanged. Any other type
	 * stays portrait.
	 */
	private void onChangeCustomPaperSize(Preference preference, Object value)
	{
		String previousCustomPaperSize = mSharedPreferences.getString("customPaperSize", DEFAULT_PRINTER_PAGE_SIZE);

		if (null != previousCustomPaperSize && previousCustomPaperSize.equalsIgnoreCase(value.toString()))
		{
			// Reselecting the current size (ignoring case) changes nothing, not even the summary.
			return;
		}

		String customPaperSize = value.toString();
		String[] sizes = customPaperSize.split("_");
		String paperType = sizes[0];
		String paperLength = sizes[1];
		String customPaperLength = "";
		String orientation = Orientation.PORTRAIT;
		SharedPreferences.Editor editor = mSharedPreferences.edit();

		if (paperType.equals("22205"))
		{
			if (paperLength.equals("W62H29"))
			{
				customPaperLength = "29";
			}
			else if (paperLength.equals("W62H100"))
			{
				orientation = Orientation.LANDSCAPE;
				customPaperLength = "100";
			}

			paperLength = "W62";
		}
		else if (paperType.equals("11202") || paperType.equals("11201"))
		{
			orientation = Orientation.LANDSCAPE;
		}

		editor.putString("customPaperSize", customPaperSize)
				.putString("customPaperLength", customPaperLength)
				.putString("orientation", orientation)
				.putString("paperSize", paperLength)
				.apply();

		// Shows the human label rather than the raw value; onPreferenceChange returns before its
		// generic summary would overwrite this.
		preference.setSummary(PageSize.label(customPaperSize));
	}

	private void onChangePort(Preference preference, Object value)
	{
		// reset the printer preferences if the port changes or host address and port
		// will be incorrect
		resetPreferences();

		// Summary shows the port's label, not its stored value.
		preference.setSummary(Port.label(value.toString()));
	}

	/**
	 * Reads the extras returned by PrinterListActivity, stores the connection details, then works
	 * out which supported model the printer name refers to.
	 */
	private void onChangePrinter(Intent data)
	{
		String hostAddress = data.getStringExtra("ipAddress");
		String deviceMACAddress = data.getStringExtra("macAddress");
		String printerName = data.getStringExtra("printer");
		String port = data.getStringExtra("port");
		Preference printer = mPreferenceScreen.findPreference("printer");

		if (null != printer)
		{
			printer.setSummary(printerName);
		}

		mSharedPreferences.edit()
				.putString("address", hostAddress)
				.putString("macAddress", deviceMACAddress)
				.putString("printer", printerName)
				.apply();

		// Default model derived from the name, e.g. "Brother QL-720NW" becomes "QL_720NW".
		String modelName = printerName.replace("Brother ", "").replace("-", "_");
		int modelPosition = 0;
		List<String> models = new ArrayList<>();
		String[] possibleModels = Model.getSupportedModels(port);
		String modelSelected = "";

		for (String possibleModel : possibleModels)
		{
			// Case-insensitive substring match, so a name can match several supported models.
			if (printerName.toUpperCase().contains(possibleModel.toUpperCase()))
			{
				models.add(possibleModel);
				// Ends as the index of the last match, which is the row pre-checked in the dialog.
				modelPosition = models.lastIndexOf(possibleModel);
				modelSelected = possibleModel;
			}
		}

		// One match is taken without asking; the model stored is the match normalised the same way
		// as the name.
		if (models.size() == 1)
		{
			if (!printerName.equals(modelSelected))
			{
				modelName = modelSelected.replace("Brother ", "").replace("-", "_");
			}

			mSharedPreferences.edit().putString("printerModel", modelName).apply();
		}
		else
		{
			// Several (or no) models match the printer name, so let the user confirm it
			String[] matchingModels = models.toArray(new String[0]);
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			builder.setTitle(mTranslator.getTranslation(getResources().getString(R.string.confirm_printer_model)));
			// No item listener: the checked row is only read when OK is pressed. With no matches
			// the list is empty and OK leads to the error path.
			builder.setSingleChoiceItems(matchingModels, modelPosition, null);
			builder.setPositiveButton(R.string.ok, (dialog, which) -> onPrinterModelSelected(matchingModels, dialog, which));
			builder.setNegativeButton(R.string.cancel, (dialog, which) -> onPrinterModelCancelled(dialog, which));

			builder.create().show();
		}
	}

	private void onChangePrinterEnabled(Preference preference, Object value)
	{
		mSharedPreferences.edit().putBoolean("printerEnabled", mSharedPreferences.getBoolean("printerEnabled", false)).apply();
	}

	/**
	 * Clears connection, port and paper settings and stores the translated placeholder as printer
	 * name, then restores placeholder summaries on screen. printerEnabled and workPath are left as
	 * they are.
	 */
	private void resetPreferences()
	{
		mSharedPreferences.edit()
				.putString("address", "")
				.putString("macAddress", "")
				.putString("orientation", "")
				.putString("customPaperSize", "")
				.putString("customPaperLength", "")
				.putString("paperSize", "")
				.putString("port", "")
				.putString("printer", mTranslator.getTranslation(getString(R.string.printer_text)))
				.putString("printerModel", "")
				.apply();

		ListPreference customPaperSize = mPreferenceScreen.findPreference("customPaperSize");

		if (null != customPaperSize)
		{
			customPaperSize.setSummary(mTranslator.getTranslation(getString(R.string.paper_size_value)));
		}

		ListPreference port = mPreferenceScreen.findPreference("port");

		if (null != port)
		{
			port.setSummary(mTranslator.getTranslation(getString(R.string.port_value)));
		}

		PreferenceScreen printer = mPreferenceScreen.findPreference("printer");

		if (null != printer)
		{
			printer.setSummary(mTranslator.getTranslation(getString(R.string.printer_text)));
		}
	}

	private void setPrinterList(String port, String modelName)
	{
		if (Port.isWifi(port))
		{
			// Wi-Fi lookups take the hyphen form, e.g. "QL_720NW" becomes "QL-720NW".
			modelName = modelName.replaceAll("_", "-");
		}

		Intent intent = new Intent(mContext, PrinterListActivity.class);
		intent.putExtra("modelName", modelName);
		intent.putExtra("port", port);

		startActivityForResult(intent, 10001);
	}

	protected Locale getLocale()
	{
		return mTranslator.getLocale();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked; any OK result is treated as a printer choice, and other
		// results leave settings unchanged.
		if (resultCode == Activity.RESULT_OK)
		{
			onChangePrinter(data);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Assumes the host activity is a PrinterSettingsActivity; any other host makes this cast
		// throw.
		this.mActivity = (PrinterSettingsActivity) getActivity();
		this.mContext = context;
		this.mTranslator = new Helper_Translation(context);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Drops the activity, context and preference references once detached; the methods above
		// must not run after this.
		this.mActivity = null;
		this.mContext = null;
		this.mTranslator = null;
		this.mPreferenceScreen = null;
		this.mSharedPreferences = null;
	}
}
