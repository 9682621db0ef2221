package status

/**
 * State of a ticket of the app's backend, from its status string (Ticket.statusEnum).
 */
enum class TicketState {
    ACTIVE,
    INACTIVE,
    EXPIRED
}
