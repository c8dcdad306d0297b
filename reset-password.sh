#!/bin/sh
# Resets the password of a License Server GUI user (com.talnolio.ls.service.PasswordResetter).
# Run it in a terminal, with the server stopped, from the folder the server is started in (its
# default database is ./data/db/db.h2.db). Needs the build of the README (target/classes and
# target/classpath.txt).
dir=$(dirname "$0")
exec java -cp "$dir/target/classes:$(cat "$dir/target/classpath.txt")" com.talnolio.ls.service.PasswordResetter "$@"
