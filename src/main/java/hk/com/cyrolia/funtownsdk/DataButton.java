/*
 * Button subclass that also carries a public string field named data.
 */
package hk.com.cyrolia.funtownsdk;

import android.content.Context;
import android.widget.Button;

class DataButton extends Button {
	public DataButton(Context context) {
		super(context);
	}

	public String data;
}
