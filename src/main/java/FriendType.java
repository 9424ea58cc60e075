/**
 * Lists five kinds of friendly unit, as bare constants with no data.
 */
enum FriendType {
  chase,
  trace,
  around,
  standstill,
  intercept,
}
