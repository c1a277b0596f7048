package com.sybetia.dalusi.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sybetia.dalusi.db.model.IOrder;

import java.sql.SQLException;

public class IOrderDao extends BaseDao<IOrder, Integer> {

    private Dao<IOrder, Integer> dao;
    private static IOrderDao instance = null;

    public IOrderDao(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        dao = getDao(IOrder.class);
    }

    /**
     * The first context passed is kept for every later call.
     */
    public static IOrderDao getInstance(Context context) {
        if (instance == null) {
            instance = new IOrderDao(context);
            return instance;
        }
        return instance;
    }

    /**
     * Returns the existing row if the id is already stored, or null on error.
     */
    public IOrder addOrder(IOrder iOrder) {
        IOrder order = null;
        try {
            order = dao.createIfNotExists(iOrder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return order;
    }

    /**
     * Returns the number of rows updated, or -1 on error.
     */
    public int update(IOrder order) {
        int updated=-1;
        try {
             updated = dao.update(order);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updated;
    }
}
