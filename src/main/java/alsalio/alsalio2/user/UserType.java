package alsalio.alsalio2.user;

/**
 * Access levels a user can hold.
 */
public enum UserType {
    SuperUser,
    ReaderUser,
    ReaderWriterUser
}
