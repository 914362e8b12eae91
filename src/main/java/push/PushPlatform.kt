/*
 * The name of each constant is the preferences key under which PushDispatcher stores that
 * service's regId.
 */
package push

/** The push services whose regIds the receivers report. */
enum class PushPlatform {
    XIAOMI,
    VIVO
}
