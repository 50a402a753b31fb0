package monterey.venue;

/**
 * Placeholder for the venue's outbound control, which forwards to the control plane; its only
 * user so far declares a field of this type.
 */
public class DelegatingVenueOutboundControl {
}
