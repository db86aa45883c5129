package unnamed;

/** Where the sound loader reads its data: the bytes of a resource by its key. */
public interface ResourceSource {
    byte[] read(int id);
}
