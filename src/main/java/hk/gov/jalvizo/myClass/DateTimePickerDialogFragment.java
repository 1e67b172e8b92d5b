package hk.gov.jalvizo.myClass;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import hk.gov.jalvizo.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Lets the user pick a date and time no earlier than the moment the dialog was built. The accepted
 * value is passed back to the owning FBEventDialogFragment through setEventDate.
 */
public class DateTimePickerDialogFragment extends DialogFragment implements TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener {
	/**
	 * The min fields hold the clock as read in init. The final fields hold the last accepted
	 * selection and start equal to the min values.
	 */
	private int finalHour, finalMinute, finalYear, finalMonth, finalDay,
				minHour, minMinute, minYear, minMonth, minDay;
	private Calendar calendar;
	private FBEventDialogFragment FBEvent_df;
	
	/**
	 * For the framework, which makes the dialog again when its activity is recreated; onCreate then
	 * takes the owner back from the target fragment.
	 */
	public DateTimePickerDialogFragment() {
	}

	public DateTimePickerDialogFragment( FBEventDialogFragment FBEvent_df ) {
		this.FBEvent_df = FBEvent_df;
		setTargetFragment(FBEvent_df, 0);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.date_time_picker_layout, container, false);
        init(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FBEvent_df = (FBEventDialogFragment) getTargetFragment();

        int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
        setStyle(style, theme);
    }
    
    private void init( View v) {
    	DatePicker myDP = (DatePicker) v.findViewById(R.id.myDatePicker);
    	TimePicker myTP = (TimePicker) v.findViewById(R.id.myTimePicker);
    	Button btnSet = (Button) v.findViewById(R.id.btnTimeSet);
    	Button btnCancel = (Button) v.findViewById(R.id.btnTimeCancel);
    	calendar = new  GregorianCalendar();
    	
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {
        	// Ten seconds are subtracted so that today stays selectable even after the clock moves
        	// past the instant the limit was set.
        	myDP.setMinDate(System.currentTimeMillis() - 10000);
        }
        
    	minYear = calendar.get(Calendar.YEAR);
    	minMonth = calendar.get(Calendar.MONTH);
    	minDay = calendar.get(Calendar.DATE);
    	minHour = calendar.get(Calendar.HOUR_OF_DAY);
    	minMinute = calendar.get(Calendar.MINUTE);
    	finalYear = minYear;
    	finalMonth = minMonth;
    	finalDay = minDay;
    	finalHour  = minHour;
    	finalMinute = minMinute;
    	myDP.init(minYear, minMonth, minDay, this);
    	myTP.setCurrentHour(minHour);
    	myTP.setCurrentMinute(minMinute);
		myTP.setOnTimeChangedListener(this);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		btnSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// set() does not reset seconds or milliseconds, so those come from the current
				// clock.
				Calendar newDateTime = Calendar.getInstance();
				newDateTime.set(finalYear, finalMonth, finalDay, finalHour, finalMinute);
				FBEvent_df.setEventDate(newDateTime.getTime());
				dismiss();
			}
		});
    }

	@SuppressLint("NewApi")
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		Calendar newDate = Calendar.getInstance();
    	newDate.set(year, month, day);
    	// newDate carries the current time of day, so choosing today compares as later than
    	// calendar and is accepted. An earlier date snaps the picker back to the minimum date and
    	// leaves the final date unchanged. An accepted date checks the stored time again, so a
    	// time kept from a later day that is past on this one reverts to the minimum time.
    	if (calendar.after(newDate)) {
    		view.init(minYear, minMonth, minDay, this);
    	} else {
    		finalYear = year;
    		finalMonth = month;
    		finalDay = day;
    		onTimeChanged((TimePicker) getView().findViewById(R.id.myTimePicker), finalHour, finalMinute);
    	}
	}

	@SuppressLint("NewApi")
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		Calendar newDateTime = Calendar.getInstance();
		// The new time is checked against the stored final date, so an hour earlier than now on
		// today reverts to the minimum hour and minute.
		newDateTime.set(finalYear, finalMonth, finalDay, hourOfDay, minute);
		if (calendar.after(newDateTime)) {
			// On older platforms a rejected time stays on screen, but the final fields are still
			// not updated.
			if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {
				view.setCurrentHour(minHour);
				view.setCurrentMinute(minMinute);
			}
		} else {
			finalHour = hourOfDay;
			finalMinute = minute;
		}
	}
}
