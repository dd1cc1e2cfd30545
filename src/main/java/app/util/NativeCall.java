/*
 * Enum of labels with no fields or methods. Constants are grouped under comments by the prefix of
 * their names, and unknown is declared first, so it has ordinal 0.
 */
package app.util;

/* 識別用 */
public enum NativeCall {
    unknown // dummy
    , Runtime_InitializeEx
    , Runtime_setProperty
    // Engine
    , Engine_personalize
    , Runtime_shutdown
    , Engine_processServiceToken_BB
    , Engine_TransactionListener_BB
    , Engine_processServiceToken
    , Engine_TransactionListener
    // LicenseStore
    , LicenseStore_addLicense
    , LicenseStore_removeLicense
    // ProxyManager
    , ProxyManager_setHttpProxy
    // MediaStream
    , MediaStream_new
    , MediaStream_getSize
    , MediaStream_read_arg1
    , MediaStream_read_arg3
    , MediaStream_seek
    , MediaStream_tell
    , MediaStream_tell_seek
    , MediaStream_getSize_seek
    , MediaStream_getSize_tell
    // AplDeliv
    , AplDeliv_Contents
    // ネイティブコードから返却されてきた例外のメッセージを受け取るときに指定する。
    , Try_Catch
    //メモリ不足エラーのメッセージを受け取るとき
    , Voyager_Out_Of_Memory
    , DelegateViewer_open
}
