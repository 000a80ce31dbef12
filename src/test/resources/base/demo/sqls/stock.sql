'select qty * 100 qty from t_item'
