package Common;

/**
 * Result of a SCSI command with its data; the buffers only keep the reference and hand it back.
 */
public class SCSIResultWithData {
}
