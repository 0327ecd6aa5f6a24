package hp.scoopfs;

/** A pal's values as a record; they are the public fields of ConstPalX. */
public interface ConstPal {
}
