package app.model;

/**
 * Marks the beans that the store API client and the shelf adapters pass around.
 */
public interface AdapterCallback {
}
