/*
 * Shows a dialog with a spinner of station names and reports the user's choice. newInstance stores
 * the preselected station and the list in the arguments, and onCreateDialog reads them back, fills
 * the spinner and adds confirm and cancel buttons. Spinner selections update selectedStation. The
 * buttons call the listener with this fragment, from which the caller reads getSelectedStation.
 */
package it.norrezo.android.ticketappy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class StationSelectorFragment extends DialogFragment {

    protected static String LOG_TAG = "StationSelectorFragment";

    public interface StationSelectorListener {
        void onConfirmed(DialogFragment dialog);
        void onCancelled(DialogFragment dialog);
    }

    protected Spinner stationSpinner;
    /**
     * Held only in this field, not in the arguments, so the caller supplies it through
     * setListener.
     */
    StationSelectorListener listener;
    /**
     * Starts as the value passed to newInstance, read as a 1-based index in text form. It becomes
     * the chosen station's name once the spinner reports a selection.
     */
    protected String selectedStation = "";
    protected ArrayList stations;
    /**
     * Always this instance; handed to the listener callbacks.
     */
    DialogFragment fragment = this;
    protected ArrayAdapter stationAdapter; //Spinner adapter for stations

    /**
     * Both values go into the arguments so that onCreateDialog can read them back. stationsList
     * must not be null, because createSpinners reads its size.
     */
    public static StationSelectorFragment newInstance(String selected, ArrayList stationsList) {
        StationSelectorFragment f = new StationSelectorFragment();

        Bundle args = new Bundle();
        args.putString("selectedStation", selected);
        args.putSerializable("stations", stationsList);
        f.setArguments(args);

        return f;
    }

    protected void createSpinners() {
        int selectedStationIndex = 0;
        Log.d(LOG_TAG, "createSpinners");
        Log.d(LOG_TAG, "STATIONS FOUND = "  + stations.size());
        // A non-empty selectedStation is read as a 1-based number, e.g. "3" preselects index 2,
        // while an empty string keeps index 0. Text that is not a number makes Integer.valueOf
        // throw NumberFormatException.
        if (!selectedStation.equals("")) selectedStationIndex = Integer.valueOf(selectedStation) - 1;

        stationAdapter = new ArrayAdapter(getActivity(), R.layout.station_spinner_item, stations);
        stationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stationSpinner.setAdapter(stationAdapter);
        stationAdapter.notifyDataSetChanged();
        stationSpinner.setOnItemSelectedListener(itemSelectedListener);
        // setSelection makes the spinner call itemSelectedListener, which replaces selectedStation
        // with the station's name, e.g. stations.get(2) after "3".
        stationSpinner.setSelection(selectedStationIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.stations_selector, null, false);

        stationSpinner = v.findViewById(R.id.spinner);

        Log.d(LOG_TAG, "onCreateDialog");

        if (getArguments() != null) {
            if (getArguments().containsKey("selectedStation"))
                selectedStation = getArguments().getString("selectedStation");
            if (getArguments().containsKey("stations"))
                stations = (ArrayList) getArguments().getSerializable("stations");
        }

        // Runs only after the arguments are read, because it needs stations and selectedStation.
        createSpinners();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v)
                // Add action buttons
                .setPositiveButton(R.string.station_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onPositiveClick(dialog, id);
                    }
                })
                .setNegativeButton(R.string.timetable_abort, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onNegativeClick(dialog, id);
                    }
                });
        return builder.create();
    }

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the same stations list the adapter was built from, so it maps
            // straight to the station.
            selectedStation = (String) stations.get(position);
            Log.d(LOG_TAG, "SELEZIONATO ELEMENTO STAZIONE = " + selectedStation);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public String getSelectedStation() {
        return selectedStation;
    }

    public void setListener(StationSelectorListener listener) {
        this.listener = listener;
    }

    private void onPositiveClick(DialogInterface dialog, int id) {
        if (listener != null && fragment != null) {
            listener.onConfirmed(fragment);
        }
    }

    private void onNegativeClick(DialogInterface dialog, int id) {
        if (listener != null && fragment != null) {
            listener.onCancelled(fragment);
        }
        // The listener is told before the dialog is cancelled.
        getDialog().cancel();
    }

}
