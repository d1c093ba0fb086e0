package to_do_o.gui.dialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick a day; made once per main window and opened again for each item.
 */
public class DateDialog extends AbstractGenericDialog {

	private Date date;
	private Date result;

	public DateDialog(Shell parent) {
		super(parent);
	}

	/** Sets the day shown at the next open(); without it the dialog shows today. */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the day chosen (at midnight), or null when cancelled
	 */
	public Date open() {
		// A previous open() left the shell disposed, so a new one with the base style is made to
		// allow opening again.
		if (shell.isDisposed())
			shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Date");
		shell.setLayout(new GridLayout(2, true));
		final DateTime calendar = new DateTime(shell, SWT.CALENDAR);
		GridData calendarData = new GridData(GridData.FILL_BOTH);
		calendarData.horizontalSpan = 2;
		calendar.setLayoutData(calendarData);
		if (date != null)
			calendar.setDate(getYear(date), getMonth(date) - 1, getDay(date));

		// Reset, so Cancel after an earlier OK returns null.
		result = null;
		addButton("OK", new Runnable() {
			public final void run() {
				// With only year, month and day the time is midnight in the default time zone. The
				// month is 0-based, like DateTime's.
				result = new GregorianCalendar(calendar.getYear(), calendar.getMonth(), calendar.getDay()).getTime();
			}
		});
		addButton("Cancel", null);
		layoutAndOpen();
		// Cleared, so the next open() shows today unless setDate() is called again.
		date = null;
		return result;
	}

	public static int getYear(Date date) {
		return get(date, Calendar.YEAR);
	}

	/** @return the month, 1 for January */
	public static int getMonth(Date date) {
		return get(date, Calendar.MONTH) + 1;
	}

	public static int getDay(Date date) {
		return get(date, Calendar.DATE);
	}

	private static int get(Date date, int field) {
		// Fields are read in the default time zone and calendar.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(field);
	}
}
