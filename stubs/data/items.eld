items data v2
