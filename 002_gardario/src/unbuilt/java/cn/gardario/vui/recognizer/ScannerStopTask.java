package cn.gardario.vui.recognizer;

// stops the UPnP search and the IP scan off the caller's thread
class ScannerStopTask implements Runnable {

    final ControlOperateImpl controlOperate;

    ScannerStopTask(ControlOperateImpl controlOperateImpl) {
        controlOperate = controlOperateImpl;
    }

    public void run() {
        controlOperate.talk.mUpnpClient.stopSearch();
        controlOperate.talk.mIPScanner.stopScan();
    }
}
