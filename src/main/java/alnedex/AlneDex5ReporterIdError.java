package alnedex;

/**
 * Each constant's value is sent as the error id to the JalsaVik callbacks; keep values distinct
 * so one id always maps to one error.
 */
public enum AlneDex5ReporterIdError {

    /* ALNEDEX */
    Unknown (20160704000000L),
    FailedToBindToTTService(20160704000001L),
    ErrConnection(20160704000002L),
    err_init_sound_output(20160704000003L),
    onCmdError(20160704000004L),
    alneDexInternalLibError(20160704000005L),
    alneDexManagerEx_getUserFromId(20160704000006L),
    alneDexManagerEx_getUserFromNickName(20160704000007L),

    /* TEAMTALKSERVICE */
    service_transfer_stopped(20160705000000L),
    service_text_cmderr_login(20160705000001L),
    service_text_con_failed(20160705000002L),
    service_text_con_lost(20160705000003L),
    service_configparsefromjson(20160705000004L),

    /* LAST ENUM */
    LAST_ENUM(20160704999999L);

    private final long value;
    AlneDex5ReporterIdError(long newValue) {
        value = newValue;
    }
    public long getValue() { return value; }
}
