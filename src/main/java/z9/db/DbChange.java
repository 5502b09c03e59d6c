package z9.db;

/** One entity inserted, updated or deleted by a committed transaction. */
public class DbChange {
    public final Class<?> clazz;
    public final DbChangeOp op;
    public final int unid;

    public DbChange(Class<?> clazz, DbChangeOp op, int unid) {
        this.clazz = clazz;
        this.op = op;
        this.unid = unid;
    }
}
