package v4

class a_2
