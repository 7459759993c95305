# SDK settings read by PrivatePreference: key=value; a key left out keeps the code's default.
