package cz.drabevex.securewinbox.db.sql.h2
