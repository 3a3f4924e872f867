/*
 * Turns a Hub2Command into a blocking request through PubNubHelper. sendCommand picks a path from
 * cmd1 and the command's extended and PLM flags. Each path writes id, flg, cmd1 and cmd2 into the
 * command's own params map and then waits on sendSync. On the extended paths, a
 * Hub2StandCommandResponse reply is rebuilt into 0250/0251 sequences, and its R value is replaced
 * by the matching 50-character 0251 block.
 */
package com.ixmelix.hub2.command;

import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.bean.response.Hub2StandCommandResponse;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.hub2.util.StringUtil;
import com.jallevan.sdk.UtilLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends SmartLinc commands over the Hub2 command channel.
 */
public class IFHSmartLincComms {

    /**
     * Private, so the class is used only through its static methods.
     */
    private IFHSmartLincComms() {}

    /**
     * Send command by command channel, return response. Block until response return.
     */
    public static <T extends Hub2Response> T sendCommand(Hub2Command mCommand) {
        // Stays null, and is returned as null, when PubNubHelper has no instance, when cmd1 is a
        // rejected value, or for a standard message marked as a PLM command.
        T response = null;
        if (PubNubHelper.getInstance() != null) {
            if(isCommandValidForHub2XML(mCommand) && !mCommand.isExtendedMessage() && !mCommand.isPLMCommand()){
               response = processSXCommandUsingCommandChannel(mCommand);
            }
            else if(isCommandValidForHub2XML(mCommand) && mCommand.isExtendedMessage()){
                if(mCommand.isExtendedResponseRequired()){
                   response = processEXWCommandUsingCommandChannel(mCommand);
                }else{
                    UtilLog.d("IFHSmartLincComms sendCommand processEXCommandUsingCommandChannel");
                   response = processEXCommandUsingCommandChannel(mCommand);
                }
            }
        }
        return response;
    }

    /**
     * Does the same steps as processEXCommandUsingCommandChannel: flag 1F, then post-processing of
     * the reply. It is chosen only when an extended response is required.
     */
    private static   <T extends Hub2Response> T processEXWCommandUsingCommandChannel(Hub2Command mCommand){
        String ixmelixID = mCommand.getIxmelixID();
        String cmdFlag = "1F";
        // Gives at least two uppercase hex digits, so cmd1 25 becomes "19" and 240 becomes "F0".
        String cmd1 = String.format("%02X", mCommand.getCmd1());
        String cmd2 = String.format("%02X", mCommand.getCmd2());
        Map<String, String> params = mCommand.getParams();
        // Keys already present are kept, but the four puts below overwrite any earlier id, flg,
        // cmd1 or cmd2.
        if(params == null){
            params = new HashMap<>();
        }
        // Dots are stripped, so "1A.2B.3C" is sent as "1A2B3C"; a null IxmelixID throws here.
        params.put("id", ixmelixID.replace(".", ""));
        params.put("flg", cmdFlag);
        params.put("cmd1", cmd1);
        params.put("cmd2", cmd2);
        mCommand.setParams(params);
        T respmesage = PubNubHelper.getInstance().sendSync(mCommand);
        verifyXMLCommandReturnMessage(respmesage, mCommand);
        return respmesage;
    }

    private static  <T extends Hub2Response> T processEXCommandUsingCommandChannel(Hub2Command mCommand){
        String ixmelixID = mCommand.getIxmelixID();
        String cmdFlag = "1F";
        String cmd1 = String.format("%02X", mCommand.getCmd1());
        String cmd2 = String.format("%02X", mCommand.getCmd2());
        Map<String, String> params = mCommand.getParams();
        if(params == null){
            params = new HashMap<>();
        }
        params.put("id", ixmelixID.replace(".", ""));
        params.put("flg", cmdFlag);
        params.put("cmd1", cmd1);
        params.put("cmd2", cmd2);
        mCommand.setParams(params);
        T respmesage = PubNubHelper.getInstance().sendSync(mCommand);
        verifyXMLCommandReturnMessage(respmesage, mCommand);
        return respmesage;
    }

    /**
     * Standard path, sent with flag 05. Unlike the extended paths, its reply is returned without
     * verifyXMLCommandReturnMessage.
     */
    private static   <T extends Hub2Response> T processSXCommandUsingCommandChannel(Hub2Command mCommand){
        String ixmelixID = mCommand.getIxmelixID();
        String cmdFlag = "05";
        String cmd1 = String.format("%02X", mCommand.getCmd1());
        String cmd2 = String.format("%02X", mCommand.getCmd2());
        Map<String, String> params = mCommand.getParams();
        if(params == null){
            params = new HashMap<>();
        }
        params.put("id", ixmelixID.replace(".", ""));
        params.put("flg", cmdFlag);
        params.put("cmd1", cmd1);
        params.put("cmd2", cmd2);
        mCommand.setParams(params);
        T respmesage = PubNubHelper.getInstance().sendSync(mCommand);

        return respmesage;
    }

    // these cmd1 values are not sent over the command channel
    private static boolean isCommandValidForHub2XML(Hub2Command mCommand){
        if(mCommand.getCmd1() == 0x10 ||
                mCommand.getCmd1() == 0x09 ||
                mCommand.getCmd1() == ISmarthomeIxmelixCommands.SmartLincCommandThermostatGetZoneInfo ||
                mCommand.getCmd1() == ISmarthomeIxmelixCommands.SmartLincCommandThermostatControl)
            return false;
        else
            return true;
    }

    /**
     * Only Hub2StandCommandResponse replies are changed. Their R is overwritten with
     * match_data_sequence's result, so R becomes null when no matching block is found.
     */
    private static <T extends Hub2Response> void verifyXMLCommandReturnMessage(T responseData, Hub2Command hub2Cmd){
        if(responseData instanceof Hub2StandCommandResponse){
            Hub2StandCommandResponse resp = (Hub2StandCommandResponse)responseData;
            String returnedResponse = resp.getFlg() + resp.getR();
            // The ID is used as stored, without the dot stripping applied when sending. For ID
            // "1A2B3C", flg "1F" and an R starting "2E02", this gives "1A2B3C1F2E02...".
            String response = hub2Cmd.getIxmelixID() + returnedResponse;
            String data = match_data_sequence(getMessageFromEXResponse(response), hub2Cmd);
            resp.setR(data);
        }
    }

    /**
     * Finds "0251" plus the ID and keeps the 50 characters from that point: 4 for 0251, 6 for the
     * ID, 6 zeros, 2 for flg, and the first 32 of R.
     */
    private static String match_data_sequence(String ixmelixResponseData, Hub2Command hub2Cmd){
        String successStr = "0251" + hub2Cmd.getIxmelixID();
        int position = ixmelixResponseData.indexOf(successStr);
        String replacedStr = null;
        if(position != -1 && ixmelixResponseData.length() >= (successStr.length() + 50)){
            String temp = ixmelixResponseData.substring(position, position + 50);
            // Characters 18 to 21 of the block are the first four characters of R, so R must begin
            // with "2E02", ignoring case.
            if (!StringUtil.isEmpty(temp) && "2E02".equalsIgnoreCase(temp.substring(18, 22))) {
                replacedStr = temp;
            }
        }

        return replacedStr;
    }

    /**
     * Needs at least 12 characters (ID, flg and four characters of R); anything shorter gives
     * null. For "1A2B3C1F2E02...", the standard part is "02501A2B3C0000001F2E02".
     */
    private static String getMessageFromEXResponse(String data){
        String standardResponse = null;
        if(!StringUtil.isEmpty(data) && data.length() >= 12){
            standardResponse = String.format("0250%s%s%s", data.substring(0, 6), "000000", data.substring(6, 12));
            // At 40 or more characters, R holds at least 32 characters. A 0251 block with the ID,
            // six zeros, flg and all of R is then appended after the standard part.
            if(data.length() >= 40){ // there is a exended response
                String extendResponse = String.format("0251%s%s%s", data.substring(0, 6), "000000", data.substring(6));
                standardResponse = String.format("%s%s", standardResponse, extendResponse);
            }

        }

        return standardResponse;
    }

}
