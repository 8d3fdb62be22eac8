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
    public void onPinRead( String pin ) {
        callJavascript( "readPinResult", pin == null ? "" : JSONObject.quote( pin ) );
    }

    public void setPinStored( boolean result ) {
        callJavascript( "storePinResult", result );
    }
// endregion

    // region QR CODE
    public void onScanResult( String qrCode ) {
        callJavascript( "qrCode", qrCode != null && !qrCode.isEmpty() ? JSONObject.quote( qrCode ) : "" );
    }
// endregion

    // region BACKUP

    public void onBackupRetrieved( boolean success, String data ) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put( "success", success );
            eventData.put( "data", data );

            callJavascript( "backup", eventData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onReportsLookupSaved( boolean success ) {
        callJavascript( "savedReportsLookupData", success );
    }

    public void onBackupStored( boolean success ) {

        callJavascript( "backupStored", success );
    }

    // endregion

    // region CALLBACK

    public void onFileSaved( boolean success, String path ) {
        callJavascript( "fileSaved", success, JSONObject.quote( String.valueOf( path ) ) );
    }

    public void onReportStored( boolean success, String reportId ) {
        JSONObject data = new JSONObject();
        try {
            data.put( "success", success );
            data.put( "reportId", reportId );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJavascript( "storeReportResult", data );
    }

// endregion

    // region REPORT

    public void onReportsList( ReportEntry[] reports ) {
        JSONArray parsedReports = new JSONArray();

        for (ReportEntry report : reports) {
            try {
                JSONObject parsedReport = new JSONObject();
                parsedReport.put( "lastAttempt", report.getLastAttempt() );
                parsedReport.put( "attemptsCount", report.getAttemptsCount() );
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

    public void setRefreshTokenStored( boolean result ) {
        try {
            JSONObject messageData = new JSONObject();
            messageData.put( "stored", result );

            callJavascript( "tokenStored", messageData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onUserDataRead( String readToken, String readUser ) {
        JSONObject messageData = new JSONObject();
        try {
            messageData.put( "token", readToken );
            messageData.put( "user", readUser );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callJavascript( "readUserDataResult", messageData );
    }

    public void notifyInstallResult( InstallResult result ) {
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
            messageData.put( "requestId", requestId );
            messageData.put( "headers", headers );

            callJavascript( "androidApiResponse", messageData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // endregion

    public void onBackupList( boolean success, String[] list ) {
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

    public void showReport( String data ) {
        Log.d( "Received Sending --> ", data );

        callJavascript( "dataReceived", data );
    }


    public void dismiss() {
        callJavascript( "canRecordInterrupted" );
    }

    public void showFileLoaded( boolean success, String error ) {
        callJavascript( "canRecorderStartResult", success, quote( error ) );
    }

    public void setConnected( boolean success ) {
        callJavascript( "canRecorderStopResult", success );
    }

    public void showConnecting( String machineId ) {
        try {
            JSONObject connectedData = new JSONObject();
            connectedData.put( "machineId", machineId );
            connectedData.put( "success", true );

            callJavascript( "connected", connectedData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setStatusText( String machineId ) {
        try {
            JSONObject connectedData = new JSONObject();
            connectedData.put( "machineId", machineId );
            connectedData.put( "success", false );

            callJavascript( "connected", connectedData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onBackupDeleted( boolean success ) {
        callJavascript( "backupDeleted", success );
    }

    public void onReportDeleted( boolean success ) {
        callJavascript( "deleteReportResult", success );
    }

    public void onLocationUpdate( double latitude, double longitude ) {
        try {
            JSONObject location = new JSONObject();
            location.put( "latitude", latitude );
            location.put( "longitude", longitude );

            callJavascript( "deviceLocation", location );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showDisconnected( String machineId ) {
        try {
            JSONObject disconnectedData = new JSONObject();
            disconnectedData.put( "machineId", machineId );
            disconnectedData.put( "success", true );

            callJavascript( "disconnected", disconnectedData );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendFileDownloadResult( int code ) {
        callJavascript( "fileDownloadResult", code );
    }

    public void sendDocumentResult( FileTransferStatus status, String path, MediaType type ) {
        try {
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

    public void onReportsLookupData( String data ) {
        callJavascript( "getReportsLookupDataResult", data == null || data.isEmpty() ? "''" : data );
    }

    public void sendMediaResult( FileTransferStatus status, String path, MediaType type ) {
        try {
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

    public void sendCaptureResult( BasicTransferStatus status, String path, MediaType type ) {
        try {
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

    public void showWifiNetworks( HashSet<String> devices, String connectedMachineId ) {
        JSONArray devicesArray = new JSONArray();
        for (String machineId : devices) {
            try {
                JSONObject item = new JSONObject();
                item.put( "machineId", machineId );
                item.put( "type", "ap" );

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

    public void notifyWifiStatus( WifiStatus status ) {
        callJavascript( "devicesScanFailed", status.getCode() );
    }

    public void showSelectedFile( String firmwareInfo ) {
        callJavascript( "firmwarePicked", JSONObject.quote( String.valueOf( firmwareInfo ) ) );
    }

    public void confirmExit() {
        callJavascript( "goBack" );
    }
}
