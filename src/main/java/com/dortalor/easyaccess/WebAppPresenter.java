/*
 * Sends the outcome of native work to the page loaded in a WebView by raising named JavaScript
 * events through the inherited callJavascript. Each send method turns its arguments into a
 * JSON-quoted string, a primitive, a JSONObject or a JSONArray, and passes it with a fixed event
 * name. Some names carry more than one outcome; success and failure both go out as "connected",
 * for instance. The class keeps no state of its own, and where a try block ends decides whether a
 * JSONException still lets a partial payload through.
 */
package com.dortalor.easyaccess;

import android.util.Log;
import android.webkit.WebView;

import com.dortalor.easyaccess.core.storage.BasicTransferStatus;
import com.dortalor.easyaccess.core.storage.FileTransferStatus;
import com.dortalor.easyaccess.core.storage.InstallResult;
import com.dortalor.easyaccess.core.storage.MediaType;
import com.dortalor.easyaccess.core.storage.WebViewBridge;
import com.dortalor.easyaccess.core.storage.WifiStatus;
import com.dortalor.easyaccess.model.ReportEntry;

import java.io.Serializable;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppPresenter extends WebViewBridge implements Serializable {
    public WebAppPresenter( WebView webView ){
        super( webView );
    }


    // region PIN
    public void sendReadPinResult( String pin ) {
        // A null PIN is sent as an empty argument. Otherwise JSONObject.quote escapes it into a
        // double-quoted JSON string.
        callJavascript( "readPinResult", pin == null ? "" : JSONObject.quote( pin ) );
    }

    public void sendStorePinResult( boolean result ) {
        callJavascript( "storePinResult", result );
    }
// endregion

    // region QR CODE
    public void sendQrCode( String qrCode ) {
        // Null and empty codes both send an empty argument; any other code is JSON-quoted.
        callJavascript( "qrCode", qrCode != null && !qrCode.isEmpty() ? JSONObject.quote( qrCode ) : "" );
    }
// endregion

    // region BACKUP

    public void sendBackup( boolean success, String data ) {
        // The try also covers the call, so if building the object throws, no backup event is sent
        // at all.
        try {
            JSONObject eventData = new JSONObject();
            eventData.put( "success", success );
            eventData.put( "data", data );

            callJavascript( "backup", eventData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSavedReportsLookupData( boolean success ) {
        callJavascript( "savedReportsLookupData", success );
    }

    public void sendBackupStored( boolean success ) {

        callJavascript( "backupStored", success );
    }

    // endregion

    // region CALLBACK

    public void sendFileSaved( boolean success, String path ) {
        // String.valueOf turns a null path into the text null, so the page receives the quoted
        // string "null" rather than an empty value.
        callJavascript( "fileSaved", success, JSONObject.quote( String.valueOf( path ) ) );
    }

    public void sendStoreReportResult( boolean success, String reportId ) {
        JSONObject data = new JSONObject();
        try {
            data.put( "success", success );
            data.put( "reportId", reportId );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike sendBackup, this sends the event even when a put failed, carrying whatever keys
        // were added. A null reportId leaves that key out, since JSONObject.put removes the
        // mapping for a null value.
        callJavascript( "storeReportResult", data );
    }

// endregion

    // region REPORT

    public void sendStoredReportsList( ReportEntry[] reports ) {
        // An empty array of reports still raises the event, with an empty JSON array.
        JSONArray parsedReports = new JSONArray();

        for (ReportEntry report : reports) {
            // Each report has its own try, so a report whose fields fail to serialize is dropped
            // and the rest are still sent.
            try {
                JSONObject parsedReport = new JSONObject();
                parsedReport.put( "lastAttempt", report.getLastAttempt() );
                parsedReport.put( "attemptsCount", report.getAttemptsCount() );
                // localId is sent as a string, while the other fields keep the types their getters
                // return.
                parsedReport.put( "localId", String.valueOf( report.getLocalId() ) );
                parsedReport.put( "dataVersion", report.getDataVersion() );
                parsedReport.put( "data", report.getData() );

                parsedReports.put( parsedReport );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        callJavascript( "storedReportsList", parsedReports );
    }

    // endregion

    // region USER DATA

    public void sendTokenStored( boolean result ) {
        try {
            JSONObject messageData = new JSONObject();
            messageData.put( "stored", result );

            callJavascript( "tokenStored", messageData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendReadUserDataResult( String readToken, String readUser ) {
        JSONObject messageData = new JSONObject();
        try {
            // As in sendStoreReportResult, the event is sent even if a put fails. A null token or
            // user is left out of the object rather than stored as null.
            messageData.put( "token", readToken );
            messageData.put( "user", readUser );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJavascript( "readUserDataResult", messageData );
    }

    public void sendViewFileResult( InstallResult result ) {
        // Only the result's code crosses to the page.
        callJavascript( "viewFileResult", result.getCode() );
    }


    // endregion

    // region ANDROID API
    public void sendAndroidApiResponse( boolean ok, int responseCode, String body, Integer requestId, JSONObject headers ) {
        try {
            JSONObject messageData = new JSONObject();
            messageData.put( "ok", ok );
            messageData.put( "responseCode", responseCode );
            messageData.put( "body", body );
            // A null requestId or headers drops that key, so the page sees no such field instead
            // of null.
            messageData.put( "requestId", requestId );
            messageData.put( "headers", headers );

            callJavascript( "androidApiResponse", messageData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // endregion

    public void sendBackupList( boolean success, String[] list ) {
        // Items are copied in array order under data, and an empty list gives an empty array. Any
        // JSONException skips the event.
        try {
            JSONObject messageData = new JSONObject();
            messageData.put( "success", success );

            JSONArray listArray = new JSONArray();
            for (String item : list) {
                listArray.put( item );
            }
            messageData.put( "data", listArray );
            callJavascript( "backupList", messageData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendDataReceived( String data ) {
        // Logged at debug level before forwarding. The data is passed as is, without the JSON
        // quoting used for the PIN, QR and firmware text.
        Log.d( "Received Sending --> ", data );

        callJavascript( "dataReceived", data );
    }


    public void sendCanRecordInterrupted() {
        callJavascript( "canRecordInterrupted" );
    }

    public void sendCanRecorderStartResult( boolean success, String error ) {
        // error goes through the inherited quote helper instead of JSONObject.quote, so that
        // helper decides how null is handled.
        callJavascript( "canRecorderStartResult", success, quote( error ) );
    }

    public void sendCanRecorderStopResult( boolean success ) {
        callJavascript( "canRecorderStopResult", success );
    }

    public void sendConnected( String machineId ) {
        try {
            JSONObject connectedData = new JSONObject();
            connectedData.put( "machineId", machineId );
            connectedData.put( "success", true );

            callJavascript( "connected", connectedData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendConnectionFailed( String machineId ) {
        try {
            JSONObject connectedData = new JSONObject();
            connectedData.put( "machineId", machineId );
            // Failure reuses the connected event name; only the success flag, false here,
            // separates it from sendConnected.
            connectedData.put( "success", false );

            callJavascript( "connected", connectedData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendBackupDeleted( boolean success ) {
        callJavascript( "backupDeleted", success );
    }

    public void sendDeleteReportResult( boolean success ) {
        callJavascript( "deleteReportResult", success );
    }

    public void sendDeviceLocation( double latitude, double longitude ) {
        try {
            JSONObject location = new JSONObject();
            location.put( "latitude", latitude );
            location.put( "longitude", longitude );

            callJavascript( "deviceLocation", location );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendDisconnected( String machineId ) {
        try {
            JSONObject disconnectedData = new JSONObject();
            disconnectedData.put( "machineId", machineId );
            // Disconnection is always reported with success set to true.
            disconnectedData.put( "success", true );

            callJavascript( "disconnected", disconnectedData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendFileDownloadResult( int code ) {
        callJavascript( "fileDownloadResult", code );
    }

    public void sendFilePicked( FileTransferStatus status, String path, MediaType type ) {
        try {
            // Only an OK status reads path and type, passing them as a second argument. Any other
            // status sends the code alone, so type may be null in that case.
            if (status == FileTransferStatus.OK) {
                JSONObject data = new JSONObject();
                data.put( "path", path );
                data.put( "type", type.getValue() );

                callJavascript( "filePicked", status.getCode(), data );
            } else {
                callJavascript( "filePicked", status.getCode() );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendGetReportsLookupDataResult( String data ) {
        // A null or empty value is replaced by the two-character text '' so the page gets an
        // empty-string literal. Anything else is forwarded unquoted.
        callJavascript( "getReportsLookupDataResult", data == null || data.isEmpty() ? "''" : data );
    }

    public void sendMediaAcquired( FileTransferStatus status, String path, MediaType type ) {
        try {
            // Same shape as sendFilePicked, but under the mediaAcquired event.
            if (status == FileTransferStatus.OK) {
                JSONObject data = new JSONObject();
                data.put( "path", path );
                data.put( "type", type.getValue() );

                callJavascript( "mediaAcquired", status.getCode(), data );
            } else {
                callJavascript( "mediaAcquired", status.getCode() );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendMediaRecorded( BasicTransferStatus status, String path, MediaType type ) {
        try {
            // Uses BasicTransferStatus rather than FileTransferStatus, but otherwise matches
            // sendFilePicked.
            if (status == BasicTransferStatus.OK) {
                JSONObject data = new JSONObject();
                data.put( "path", path );
                data.put( "type", type.getValue() );

                callJavascript( "mediaRecorded", status.getCode(), data );
            } else {
                callJavascript( "mediaRecorded", status.getCode() );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendDevicesAvailable( HashSet<String> devices, String connectedMachineId ) {
        JSONArray devicesArray = new JSONArray();
        // A HashSet has no defined iteration order, so devices can arrive in any order. An empty
        // set sends an empty array.
        for (String machineId : devices) {
            try {
                JSONObject item = new JSONObject();
                item.put( "machineId", machineId );
                item.put( "type", "ap" );

                // isConnected is added only for the matching id, so other entries lack the key
                // rather than holding false. A null connectedMachineId marks no entry.
                if (connectedMachineId != null && connectedMachineId.equals( machineId )) {
                    item.put( "isConnected", true );
                }

                devicesArray.put( item );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        callJavascript( "devicesAvailable", devicesArray );
    }

    public void sendDevicesScanFailed( WifiStatus status ) {
        callJavascript( "devicesScanFailed", status.getCode() );
    }

    public void sendFirmwarePicked( String firmwareInfo ) {
        // As in sendFileSaved, a null value becomes the quoted text null.
        callJavascript( "firmwarePicked", JSONObject.quote( String.valueOf( firmwareInfo ) ) );
    }

    public void sendGoBack() {
        callJavascript( "goBack" );
    }
}
