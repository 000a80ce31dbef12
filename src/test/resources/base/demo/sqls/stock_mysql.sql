'select qty from t_item where qty >= ' + min
