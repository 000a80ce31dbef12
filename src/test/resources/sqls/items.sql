'select id, name, qty from t_item where qty >= ' + min + ' order by id'
