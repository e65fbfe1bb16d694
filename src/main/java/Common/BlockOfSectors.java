package Common;

/**
 * A run of consecutive sectors: the first sector and the number of sectors.
 */
public class BlockOfSectors {

	 ///////////////////////////////
	// Private data and methods //
	///////////////////////////////

	private final long __FirstSector;
	/**
	 * An int count caps one block at Integer.MAX_VALUE sectors.
	 */
	private final int __SectorsCount;

	 ///////////////////////
	// Public constructors //
	///////////////////////
	public BlockOfSectors(long firstSector, int sectorsCount) {
		// Values are kept as given; CopyBuffer builds one from sector 0 in 512-byte sectors.
		__FirstSector = firstSector;
		__SectorsCount = sectorsCount;
	}

	 //////////////////
	// Public data //
	//////////////////
	public long FirstSector() {
		return __FirstSector;
	}

	public int SectorsCount() {
		return __SectorsCount;
	}
}
