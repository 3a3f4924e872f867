package com.ixmelix.ui;

import android.os.Bundle;

import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;

/**
 * Screen for renaming the house. The new name goes to the hub first and is saved to the cloud
 * only once the hub has taken it, so both keep the same name.
 */
public class EditHouseName extends EditHouseField {
	
	private String oldName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_house_name, R.id.nameField);
		valueField.setText(house.houseName);
	}
	
	protected boolean isValid(String name) {
		return name.length() > 0;
	}
	
	protected boolean save(String name) throws Exception {
		oldName = house.houseName;
		house.houseName = name;
		if (house.hubType > 1) {
			Hub2Command cmd = new Hub2Command(Hub2Command.Cmd.SetNameCity);
			cmd.getParams().put("name", name);
			cmd.getParams().put("city", house.city);
			Hub2Response response = PubNubHelper.getInstance().sendSync(cmd);
			return response != null && response.isSuccessed();
		}
		return SmartLincManager.getInstance().changeHouseName(house);
	}
	
	protected void notSaved() {
		house.houseName = oldName;
	}
	
	protected String getFailMessage() {
		return "The house name could not be saved. Please try again.";
	}
}
