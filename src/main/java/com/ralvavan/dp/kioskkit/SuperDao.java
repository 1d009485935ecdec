/*
 * Wraps one ORMLite Dao of a model class and builds queries, updates and deletes from column names
 * and value maps. Values pass through argument or arguments so they are bound as SelectArgs, not
 * spliced into SQL. applyConditions and applyLimit are shared by the query methods to build
 * AND-combined WHERE clauses and LIMIT/OFFSET. Most methods catch SQLException, print it and
 * return an empty list, -1 or nothing, so callers must check results rather than expect
 * exceptions. createOrUpdate can install a Trigger for the span of one transaction, and the inner
 * Deleter batches column values and deletes their rows on commit.
 */
package com.ralvavan.dp.kioskkit;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The ORMLite DAO of one model, with the queries KioskKitController runs on it. Conditions are
 * given as maps from column name to value; every value reaches SQLite as a statement argument.
 * Database errors are printed and give an empty result, a count of -1 or nothing.
 *
 * @param <T>  the model
 * @param <ID> the type of its id
 */
class SuperDao<T, ID> {

    /** Most ids bound in one IN clause, below SQLite's limit of statement arguments. */
    private static final int MAX_IN_ARGUMENTS = 500;

    /**
     * The single ORMLite DAO behind every method, including those of Deleter.
     */
    private final Dao<T, ID> _dao;

    public SuperDao(ConnectionSource connectionSource, Class<T> dataClass) {
        try {
            _dao = DaoManager.createDao(connectionSource, dataClass);
        } catch (SQLException e) {
            // Unlike the other methods, a failure here is not swallowed, because no method could
            // work without the DAO.
            throw new IllegalStateException("Can't create the DAO of " + dataClass.getSimpleName(), e);
        }
    }

    public Dao<T, ID> getDao() {
        return _dao;
    }

    public QueryBuilder<T, ID> queryBuilder() {
        return _dao.queryBuilder();
    }

    public void execRaw(String statement) {
        try {
            // The statement runs as given, with no arguments bound.
            _dao.executeRawNoArgs(statement);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the model's foreign collection field an empty collection of this DAO, so that the
     * model can be read and saved before its children are.
     */
    public void assignEmptyForeignCollection(T data, String fieldName) {
        try {
            _dao.assignEmptyForeignCollection(data, fieldName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the model, unless it is null or has no id (such as the SKU of a free issue).
     */
    public void createOrUpdate(T data) {
        try {
            // A model without an id is skipped instead of being written.
            if (data == null || _dao.extractId(data) == null) {
                return;
            }
            _dao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createOrUpdate(Collection<T> datas) {
        createOrUpdate(datas, null);
    }

    /**
     * Writes all the models that have an id in one transaction, with the trigger installed during
     * the write when one is given.
     */
    public void createOrUpdate(final Collection<T> datas, final Trigger trigger) {
        // Null or empty input returns without opening a transaction.
        if (datas == null || datas.isEmpty()) {
            return;
        }
        try {
            // callInTransaction commits when call returns and rolls back when it throws, so one
            // failing write undoes the whole batch.
            TransactionManager.callInTransaction(_dao.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (trigger != null) {
                        // The trigger is dropped, created, and dropped again after the loop, so it
                        // fires only for the rows written in this batch.
                        _dao.executeRawNoArgs(trigger.getTriggerDrop());
                        _dao.executeRawNoArgs(trigger.getTriggerCreate());
                    }
                    for (T data : datas) {
                        if (data != null && _dao.extractId(data) != null) {
                            _dao.createOrUpdate(data);
                        }
                    }
                    if (trigger != null) {
                        _dao.executeRawNoArgs(trigger.getTriggerDrop());
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            // The error is only printed. The transaction has already been rolled back, and the
            // caller gets no signal.
            e.printStackTrace();
        }
    }

    public List<T> fetchAll() {
        return fetchAll(null, null);
    }

    public List<T> fetchAll(Long limit, Long offset) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            applyLimit(builder, limit, offset);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<T> queryEqual(String column, Object value) {
        return queryEqual(column, value, -1);
    }

    public List<T> queryEqual(String column, Object value, long limit) {
        return queryEqualWithProjection(column, value, limit, null);
    }

    public List<T> queryEqualWithProjection(String column, Object value, String projection) {
        return queryEqualWithProjection(column, value, -1, projection);
    }

    /**
     * The models whose column equals the value, with only the projected column read (all columns when null).
     */
    public List<T> queryEqualWithProjection(String column, Object value, long limit, String projection) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            if (projection != null) {
                builder.selectColumns(projection);
            }
            builder.where().eq(column, argument(value));
            // A limit of -1 or 0 means no limit, because applyLimit ignores values that are not
            // positive.
            applyLimit(builder, limit, null);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<T> queryIsNull(String column, long limit) {
        return queryIsNullWithProjection(column, limit, null);
    }

    public List<T> queryIsNullWithProjection(String column, Long limit, String projection) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            if (projection != null) {
                builder.selectColumns(projection);
            }
            builder.where().isNull(column);
            applyLimit(builder, limit, null);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<T> queryIn(String column, List<?> values) {
        return query(column, values, (String) null, true, null);
    }

    public List<T> query(String inColumn, List<?> values, Map<String, Boolean> orderBy, Long limit) {
        return query(inColumn, values, orderBy, limit, null);
    }

    /**
     * Models whose inColumn is one of the values, in the order of the map (column to ascending).
     */
    public List<T> query(String inColumn, List<?> values, Map<String, Boolean> orderBy, Long limit, Long offset) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            // No values can match nothing, so the query is skipped and an empty list is returned.
            if (values == null || values.isEmpty()) {
                return new ArrayList<>();
            }
            builder.where().in(inColumn, arguments(values));
            if (orderBy != null) {
                for (Map.Entry<String, Boolean> order : orderBy.entrySet()) {
                    // A null direction counts as ascending. Columns are ordered in the map's
                    // iteration order, so ordering by several columns needs a map with a fixed
                    // order, such as LinkedHashMap.
                    builder.orderBy(order.getKey(), order.getValue() == null || order.getValue());
                }
            }
            applyLimit(builder, limit, offset);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<T> query(String inColumn, List<?> values, String orderBy, boolean ascending, Long limit) {
        // A single column becomes a one-entry map, so both overloads share the IN-query code.
        return query(inColumn, values, orderBy == null ? null : Collections.singletonMap(orderBy, ascending), limit, null);
    }

    public List<T> query(Map<String, Object> equalConditions, String orderBy, boolean ascending, Long limit, Long offset) {
        return query(equalConditions, null, orderBy, ascending, limit, offset);
    }

    /**
     * Models whose columns equal every value of equalConditions and differ from every value of
     * notEqualConditions (a null value there means IS NOT NULL).
     */
    public List<T> query(Map<String, Object> equalConditions, Map<String, Object> notEqualConditions, String orderBy, boolean ascending, Long limit, Long offset) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            // When both maps are null or empty, no WHERE is added and every row matches.
            applyConditions(builder, equalConditions, notEqualConditions);
            if (orderBy != null) {
                builder.orderBy(orderBy, ascending);
            }
            applyLimit(builder, limit, offset);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<T> queryBetween(String column, Date from, Date to, String orderBy, boolean ascending, long limit) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            // SQL BETWEEN includes both bounds.
            builder.where().between(column, argument(from), argument(to));
            if (orderBy != null) {
                builder.orderBy(orderBy, ascending);
            }
            applyLimit(builder, limit, null);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public long countQuery(Map<String, Object> equalConditions, Map<String, Object> notEqualConditions) {
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            applyConditions(builder, equalConditions, notEqualConditions);
            // setCountOf turns the select into COUNT(*); countOf needs that prepared count query.
            builder.setCountOf(true);
            return _dao.countOf(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            // -1 marks a failure, so it cannot be confused with a count of zero.
            return -1;
        }
    }

    /**
     * The distinct values of one column among the models that match equalConditions.
     */
    public List<String> querySelectDistinctRawAnd(String distinctColumn, Map<String, Object> equalConditions, String orderBy, boolean ascending) {
        return querySelectDistinctRawAndAndIn(distinctColumn, equalConditions, null, null, orderBy, ascending);
    }

    public List<String> querySelectDistinctRawAndAndIn(String distinctColumn, Map<String, Object> equalConditions, String inColumn, List<String> inValues,
                                                       String orderBy, boolean ascending) {
        List<String> result = new ArrayList<>();
        try {
            QueryBuilder<T, ID> builder = _dao.queryBuilder();
            // Only the distinct column is selected, so each raw row holds exactly that one value.
            builder.distinct().selectColumns(distinctColumn);
            // where is null when equalConditions is null or empty.
            Where<T, ID> where = applyConditions(builder, equalConditions, null);
            if (inColumn != null) {
                // An IN column with no values can match nothing, so an empty result is returned
                // without querying.
                if (inValues == null || inValues.isEmpty()) {
                    return result;
                }
                // With no equal conditions, the IN clause starts the WHERE; otherwise it is joined
                // to them with AND.
                if (where == null) {
                    builder.where().in(inColumn, arguments(inValues));
                } else {
                    where.and().in(inColumn, arguments(inValues));
                }
            }
            if (orderBy != null) {
                builder.orderBy(orderBy, ascending);
            }
            // queryRaw yields each row as strings, and row[0] is the distinct column.
            for (String[] row : builder.queryRaw()) {
                result.add(row[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the new values on every model whose columns equal any of the values of orConditions.
     *
     * @return the number of models changed, -1 on error.
     */
    public int updateAll(Map<String, Object> newValues, Map<String, Object> orConditions) {
        try {
            UpdateBuilder<T, ID> builder = _dao.updateBuilder();
            // newValues must not be null; only SQLException is caught here.
            for (Map.Entry<String, Object> value : newValues.entrySet()) {
                builder.updateColumnValue(value.getKey(), argument(value.getValue()));
            }
            // Without orConditions every row is updated. With {a: 1, b: 2} the clause is a = 1 OR
            // b = 2.
            if (orConditions != null && !orConditions.isEmpty()) {
                Where<T, ID> where = builder.where();
                for (Map.Entry<String, Object> condition : orConditions.entrySet()) {
                    where.eq(condition.getKey(), argument(condition.getValue()));
                }
                where.or(orConditions.size());
            }
            return builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int delete(String column, Object value) {
        try {
            DeleteBuilder<T, ID> builder = _dao.deleteBuilder();
            // SQL equality with NULL never matches, so a null value needs IS NULL.
            if (value == null) {
                builder.where().isNull(column);
            } else {
                builder.where().eq(column, argument(value));
            }
            return builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes the models whose column is one of the values and, when andColumn is given, whose
     * andColumn equals andValue.
     *
     * @return the number of models deleted, -1 on error.
     */
    public int delete(String column, Collection<?> values, String andColumn, Object andValue) {
        // An empty collection deletes nothing and returns 0 without touching the database.
        if (values == null || values.isEmpty()) {
            return 0;
        }
        try {
            int deleted = 0;
            // The copy gives a List, so subList can slice the values into chunks.
            List<?> all = new ArrayList<>(values);
            // 1200 values are deleted in three statements, covering values 0–499, 500–999 and
            // 1000–1199, and the counts are summed. These statements are not wrapped in a
            // transaction, so an error in a later chunk leaves earlier chunks deleted.
            for (int start = 0; start < all.size(); start += MAX_IN_ARGUMENTS) {
                DeleteBuilder<T, ID> builder = _dao.deleteBuilder();
                Where<T, ID> where = builder.where().in(column, arguments(all.subList(start, Math.min(all.size(), start + MAX_IN_ARGUMENTS))));
                if (andColumn != null) {
                    where.and().eq(andColumn, argument(andValue));
                }
                deleted += builder.delete();
            }
            return deleted;
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int deleteBeginWith(String column, String prefix) {
        try {
            DeleteBuilder<T, ID> builder = _dao.deleteBuilder();
            // Builds substr(column, 1, length(?)) = ?. The prefix is bound twice, once for its
            // length and once for the comparison. The prefix "ab" deletes "ab" and "abc" but not
            // "xab", and '%' and '_' are compared literally.
            StringBuilder clause = new StringBuilder("substr(");
            // The column name is quoted the way this database type expects.
            _dao.getConnectionSource().getDatabaseType().appendEscapedEntityName(clause, column);
            clause.append(", 1, length(?)) = ?");
            builder.where().raw(clause.toString(), new SelectArg(SqlType.STRING, prefix), new SelectArg(SqlType.STRING, prefix));
            return builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * @param column        the column the collected values are matched against.
     * @param inTransaction whether commit deletes them all in one transaction.
     * @return a deleter that collects values and deletes their models on commit.
     */
    public Deleter buildDeleter(String column, boolean inTransaction) {
        // Deleter is an inner class, so it deletes through this DAO.
        return new Deleter(column, inTransaction);
    }

    private Where<T, ID> applyConditions(QueryBuilder<T, ID> builder, Map<String, Object> equalConditions, Map<String, Object> notEqualConditions)
            throws SQLException {
        int clauses = 0;
        Where<T, ID> where = null;
        if (equalConditions != null) {
            for (Map.Entry<String, Object> condition : equalConditions.entrySet()) {
                where = where == null ? builder.where() : where;
                if (condition.getValue() == null) {
                    where.isNull(condition.getKey());
                } else {
                    where.eq(condition.getKey(), argument(condition.getValue()));
                }
                clauses++;
            }
        }
        if (notEqualConditions != null) {
            for (Map.Entry<String, Object> condition : notEqualConditions.entrySet()) {
                where = where == null ? builder.where() : where;
                if (condition.getValue() == null) {
                    where.isNotNull(condition.getKey());
                } else {
                    where.ne(condition.getKey(), argument(condition.getValue()));
                }
                clauses++;
            }
        }
        // and(n) joins the last n clauses. {a: 1} as equal and {b: null} as not-equal give a = 1
        // AND b IS NOT NULL; a single clause needs no joining.
        if (clauses > 1) {
            where.and(clauses);
        }
        return where;
    }

    private static void applyLimit(QueryBuilder<?, ?> builder, Long limit, Long offset) throws SQLException {
        // A null or non-positive limit adds no LIMIT clause.
        if (limit != null && limit > 0) {
            builder.limit(limit);
            if (offset != null && offset > 0) {
                builder.offset(offset);
            }
        } else if (offset != null && offset > 0) {
            // SQLite accepts OFFSET only as part of LIMIT, so an offset of 20 without a limit
            // becomes LIMIT Long.MAX_VALUE OFFSET 20.
            builder.limit(Long.MAX_VALUE).offset(offset);
        }
    }

    /**
     * Wraps the value in a SelectArg, so that it is bound as a statement argument.
     */
    private static Object argument(Object value) {
        // Null and values already held in an ArgumentHolder are passed through unchanged; any
        // other value is wrapped.
        return value == null || value instanceof ArgumentHolder ? value : new SelectArg(value);
    }

    private static List<Object> arguments(Collection<?> values) {
        List<Object> arguments = new ArrayList<>(values.size());
        for (Object value : values) {
            arguments.add(argument(value));
        }
        return arguments;
    }

    /**
     * Collects the values of one column and deletes their models on commit.
     */
    public class Deleter {

        private final String _column;
        private final boolean _inTransaction;
        /**
         * Collected values, duplicates included, until commit deletes them.
         */
        private final List<String> _ids = new ArrayList<>();

        Deleter(String column, boolean inTransaction) {
            _column = column;
            _inTransaction = inTransaction;
        }

        public void delete(String id) {
            _ids.add(id);
        }

        public List<String> getIds() {
            // This returns the live list, which commit empties.
            return _ids;
        }

        public void commit() throws SQLException {
            // With nothing collected, commit opens no transaction.
            if (_ids.isEmpty()) {
                return;
            }
            if (_inTransaction) {
                // Inside a transaction, the chunked deletes run all or nothing.
                TransactionManager.callInTransaction(_dao.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        deleteAll();
                        return null;
                    }
                });
            } else {
                deleteAll();
            }
            // The list is cleared only after success; if deleteAll throws, the ids stay for a
            // retry.
            _ids.clear();
        }

        private void deleteAll() throws SQLException {
            // delete prints its error and returns -1. Rethrowing makes the failure reach the
            // caller and roll back the transaction.
            if (SuperDao.this.delete(_column, _ids, null, null) < 0) {
                throw new SQLException("Deleting from " + _dao.getDataClass().getSimpleName() + " failed");
            }
        }
    }
}
