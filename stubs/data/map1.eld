map data 1
